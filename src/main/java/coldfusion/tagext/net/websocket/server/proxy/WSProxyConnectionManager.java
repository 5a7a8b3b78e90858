/*
 * Holds one shared map from client id to the connector channel that carries that client.
 * WSProxyServer adds an entry when it reads a type 1 message, and ClientProxyConnection.writeData
 * looks it up, sending nothing when no entry is found.
 */
package coldfusion.tagext.net.websocket.server.proxy;

import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows, for each proxied client, the connector connection that carries it.
 */
public class WSProxyConnectionManager {

	private static final WSProxyConnectionManager instance = new WSProxyConnectionManager();

	private final Map<String, SocketChannel> connectors = new ConcurrentHashMap<>();

	public static WSProxyConnectionManager getInstance() {
		return instance;
	}

	public void addClientConnection(String clientId, SocketChannel connector) {
		// Registering a client id again points it at the newer connector.
		connectors.put(clientId, connector);
	}

	public SocketChannel getConnector(String clientId) {
		return connectors.get(clientId);
	}

	public void removeClientConnection(String clientId) {
		connectors.remove(clientId);
	}
}
