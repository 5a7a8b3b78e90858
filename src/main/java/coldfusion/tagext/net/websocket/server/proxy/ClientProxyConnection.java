package coldfusion.tagext.net.websocket.server.proxy;

import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;

/** SKELETON (issue 5). */
public class ClientProxyConnection extends AbstractClientConnection {
	public ClientProxyConnection(String clientId) { throw new UnsupportedOperationException("TODO"); }
	public void writeData(Object o) { throw new UnsupportedOperationException("TODO"); }
	public Object writeDataAsync(Object o) { throw new UnsupportedOperationException("TODO"); }
}
