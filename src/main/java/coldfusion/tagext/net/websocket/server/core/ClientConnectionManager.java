/*
 * Keeps one process-wide concurrent map of connection objects, stored under the id each one
 * reports and looked up or removed by that id.
 */
package coldfusion.tagext.net.websocket.server.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open client connections, by connection id.
 */
public class ClientConnectionManager {

	private static final Map<String, AbstractClientConnection> connections = new ConcurrentHashMap<>();

	public static void addClientConnection(AbstractClientConnection connection) {
		connections.put(connection.getConnectionId(), connection);
	}

	public static AbstractClientConnection getClientConnection(String connectionId) {
		// ConcurrentHashMap rejects null keys, so a null id returns null here instead of throwing;
		// remove does the same.
		return connectionId == null ? null : connections.get(connectionId);
	}

	public static AbstractClientConnection removeClientConnection(String connectionId) {
		return connectionId == null ? null : connections.remove(connectionId);
	}
}
