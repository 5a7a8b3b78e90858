package coldfusion.tagext.net.websocket.server.proxy;

import coldfusion.runtime.OleDateTime;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;

import java.nio.channels.SocketChannel;
import java.util.concurrent.CompletableFuture;

/**
 * A client whose WebSocket traffic comes through a connector on the proxy port; its id is the
 * client id the connector gave.
 */
public class ClientProxyConnection extends AbstractClientConnection {

	public ClientProxyConnection(String clientId) {
		connectionId = clientId;
		connectionTime = new OleDateTime(System.currentTimeMillis());
		populateConnectionInfo();
	}

	/** Sends the data as a type 2 message on the connector connection that carries this client. */
	public void writeData(Object data) {
		SocketChannel connector = WSProxyConnectionManager.getInstance().getConnector(connectionId);
		if (connector != null) {
			WSProxyServer.send(connector, new ProxyMessage(2, connectionId, data.toString()));
		}
	}

	public Object writeDataAsync(Object data) {
		return CompletableFuture.runAsync(() -> writeData(data));
	}
}
