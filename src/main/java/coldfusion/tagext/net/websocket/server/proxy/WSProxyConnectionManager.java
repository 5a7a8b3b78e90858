package coldfusion.tagext.net.websocket.server.proxy;

/** SKELETON (issue 5). */
public class WSProxyConnectionManager {
	public static WSProxyConnectionManager getInstance() { throw new UnsupportedOperationException("TODO"); }
	public void removeClientConnection(String clientId) { throw new UnsupportedOperationException("TODO"); }
}
