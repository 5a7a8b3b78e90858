/*
 * The setters only store attributes. doStartTag does the work: it registers the application's
 * ChannelManager entries under a fresh UUID, emits a single coldfusion.websocket.init call with
 * the attributes, port and key as JSON arguments, and ignores the tag body.
 */
package coldfusion.tagext.net.websocket;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.JSONUtils;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.io.IOException;
import java.util.UUID;

/**
 * The page tag: registers a one-shot masked key for the page's web root (and, with useCFAuth, the
 * user's login key) and writes the script that opens the client's WebSocket through the client
 * library.
 */
public class WebSocketTag extends TagSupport {
	private String name;
	private String onMessage;
	private String onOpen;
	private String onClose;
	private String onError;
	private String subscribeTo;
	private boolean useCFAuth;
	private boolean secure;

	public void setName(String name) {
		this.name = name;
	}

	public void setOnMessage(String onMessage) {
		this.onMessage = onMessage;
	}

	public void setOnOpen(String onOpen) {
		this.onOpen = onOpen;
	}

	public void setOnClose(String onClose) {
		this.onClose = onClose;
	}

	public void setOnError(String onError) {
		this.onError = onError;
	}

	public void setSubscribeTo(String subscribeTo) {
		this.subscribeTo = subscribeTo;
	}

	public void setUseCFAuth(boolean useCFAuth) {
		this.useCFAuth = useCFAuth;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public int doStartTag() throws JspException {
		String appName = FusionContext.getCurrent().getApplicationName();
		ChannelManager manager = ChannelManager.getInstance(appName);
		// Each render gets a new random UUID, so two pages never share entries and the client can
		// present this key later to look them up.
		String maskedKey = UUID.randomUUID().toString();
		manager.addWebRootPathEntry(maskedKey, pageContext.getServletContext().getRealPath("/"));
		if (useCFAuth) {
			Cookie[] cookies = ((HttpServletRequest) pageContext.getRequest()).getCookies();
			// getCookies returns null when the request carries no cookies, so the null test guards
			// the loop.
			for (int i = 0; cookies != null && i < cookies.length; i++) {
				// The cookie name is matched ignoring case, with the application name appended as
				// given. If several cookies match, each one overwrites the entry and the last one
				// wins.
				if (cookies[i].getName().equalsIgnoreCase("CFAUTHORIZATION_" + appName))
					manager.addCFAuthKeyEntry(maskedKey, cookies[i].getValue());
			}
		}
		WebSocketService service = ServiceFactory.getWebsocketService();
		// init reads its arguments by position, so this order must match the client library.
		// secure chooses the service's SSL port instead of the plain port.
		Object[] args = {name, appName, secure ? service.getSSLPort() : service.getPort(), subscribeTo, onMessage, onOpen,
				onClose, onError, maskedKey};
		StringBuilder script = new StringBuilder("<script type=\"text/javascript\">coldfusion.websocket.init(");
		for (int i = 0; i < args.length; i++)
			script.append(i > 0 ? "," : "").append(JSONUtils.serializeJSON(args[i]).replace("</", "<\\/"));
		script.append(");</script>");
		try {
			pageContext.getOut().write(script.toString());
		} catch (IOException e) {
			throw new JspException(e);
		}
		// SKIP_BODY means any content between the tags is never evaluated.
		return SKIP_BODY;
	}
}
