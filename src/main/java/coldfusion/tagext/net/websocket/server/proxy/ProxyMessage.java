package coldfusion.tagext.net.websocket.server.proxy;

/** SKELETON (issue 5). */
public class ProxyMessage {
	public int getType() { throw new UnsupportedOperationException("TODO"); }
	public String getClientId() { throw new UnsupportedOperationException("TODO"); }
	public String getMessage() { throw new UnsupportedOperationException("TODO"); }
}
