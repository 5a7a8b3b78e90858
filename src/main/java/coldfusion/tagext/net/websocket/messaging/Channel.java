package coldfusion.tagext.net.websocket.messaging;

import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.TokenMap;

import jakarta.servlet.ServletContext;

/** SKELETON (issue 7). */
public class Channel {
	public String getName() { throw new UnsupportedOperationException("TODO"); }
	public ServletContext getServletContext() { throw new UnsupportedOperationException("TODO"); }
	public ChannelListener getChannelListener() { throw new UnsupportedOperationException("TODO"); }
	public void subscribe(Subscriber s) { throw new UnsupportedOperationException("TODO"); }
	public void unsubscribe(Subscriber s) { throw new UnsupportedOperationException("TODO"); }
	public void broadcastToken(AbstractClientConnection publisher, TokenMap token, ChannelRequestHeader header) { throw new UnsupportedOperationException("TODO"); }
}
