/* Stand-in for the host's per-thread request context. */
package coldfusion.filter;

import coldfusion.runtime.ApplicationScope;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletResponse;

public class FusionContext {
	private static final ThreadLocal<FusionContext> current = new ThreadLocal<>();

	/** The host's page context; the stand-in host has no compiled pages, so it stays null. */
	public Object pageContext;
	public ServletContext application;
	private Servlet servlet;
	private Object request;
	private ServletResponse response;
	private String pagePath;
	private String applicationName;
	private String wsClientId;
	private ApplicationScope applicationScope;
	private boolean remoting;
	private boolean useMappings;
	private String secureUsername;
	private String securePassword;

	public static FusionContext getCurrent() {
		return current.get();
	}

	public static void setCurrent(FusionContext context) {
		if (context == null) current.remove();
		else current.set(context);
	}

	public void setServletObjects(ServletContext context, Servlet servlet, Object request, ServletResponse response) {
		this.application = context;
		this.servlet = servlet;
		this.request = request;
		this.response = response;
	}

	public ServletContext getServletContext() {
		return application;
	}

	public Servlet getServlet() {
		return servlet;
	}

	public Object getRequest() {
		return request;
	}

	public ServletResponse getResponse() {
		return response;
	}

	public String getPagePath() {
		return pagePath;
	}

	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getWsClientId() {
		return wsClientId;
	}

	public void setWsClientId(String wsClientId) {
		this.wsClientId = wsClientId;
	}

	/** Starts a request: the application scope of an earlier request on this thread is dropped. */
	public void SymTab_initForRequest(boolean init) {
		applicationScope = null;
	}

	public static void SymTab_setApplicationScope(ApplicationScope scope) {
		getCurrent().applicationScope = scope;
	}

	public ApplicationScope getApplicationScope() {
		return applicationScope;
	}

	public boolean isRemoting() {
		return remoting;
	}

	public void setIsRemoting(boolean remoting) {
		this.remoting = remoting;
	}

	public void setUseMappings(boolean useMappings) {
		this.useMappings = useMappings;
	}

	public Object getSecureUsername() {
		return secureUsername;
	}

	public Object getSecurePassword() {
		return securePassword;
	}

	public void setSecureCredentials(String username, String password) {
		secureUsername = username;
		securePassword = password;
	}
}
