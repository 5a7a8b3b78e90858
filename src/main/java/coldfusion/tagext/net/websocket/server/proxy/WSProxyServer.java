package coldfusion.tagext.net.websocket.server.proxy;

import coldfusion.log.CFLogs;
import coldfusion.tagext.net.websocket.server.WebSocketEngine;
import coldfusion.util.RB;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on the proxy port for the web server's connectors. Each connector connection is read by
 * a thread of its own; the messages of one read go as one batch onto receivedBuffers, where
 * WSProxyMessageHandler takes them.
 */
public class WSProxyServer {

	public static ArrayBlockingQueue<ArrayList<ProxyMessage>> receivedBuffers = new ArrayBlockingQueue<>(1000);

	private final int port;
	private final Set<SocketChannel> connectors = ConcurrentHashMap.newKeySet();
	private ServerSocketChannel serverChannel;
	private WSProxyMessageHandler messageHandler;

	public WSProxyServer(int port) {
		this.port = port;
	}

	public void start() {
		try {
			serverChannel = ServerSocketChannel.open().bind(new InetSocketAddress(port));
		} catch (IOException e) {
			CFLogs.SERVER_LOG.error(RB.getString(WebSocketEngine.class, "PORT_BIND_EXCEPTION", port));
			return;
		}
		messageHandler = new WSProxyMessageHandler();
		messageHandler.setDaemon(true);
		messageHandler.start();
		startThread("WSProxyServer-accept", this::acceptConnectors);
	}

	/** Closes the port and the connector connections, and ends the message handler. */
	public void shutdown() {
		close(serverChannel);
		for (SocketChannel connector : connectors) {
			close(connector);
		}
		if (messageHandler != null) {
			messageHandler.interrupt();
		}
	}

	/** Writes the message whole on the connector connection; writers of one connection take turns. */
	static void send(SocketChannel connector, ProxyMessage message) {
		ByteBuffer buffer = message.toBuffer();
		synchronized (connector) {
			try {
				while (buffer.hasRemaining()) {
					connector.write(buffer);
				}
			} catch (IOException e) {
				CFLogs.WEBSOCKETPROXY_LOG.error("Could not send to WebSocket client " + message.getClientId(), e);
			}
		}
	}

	private void acceptConnectors() {
		try {
			while (true) {
				SocketChannel connector = serverChannel.accept();
				connectors.add(connector);
				startThread("WSProxyServer-connector", () -> readConnector(connector));
			}
		} catch (IOException e) {
			// the port was closed
		}
	}

	private void readConnector(SocketChannel connector) {
		ByteBuffer buffer = ByteBuffer.allocate(8192);
		try {
			while (connector.read(buffer) >= 0) {
				buffer.flip();
				ArrayList<ProxyMessage> batch = new ArrayList<>();
				for (ProxyMessage message; (message = ProxyMessage.read(buffer)) != null; ) {
					// the client is reachable before its connect message is handled
					if (message.getType() == 1) {
						WSProxyConnectionManager.getInstance().addClientConnection(message.getClientId(), connector);
					}
					batch.add(message);
				}
				buffer.compact();
				if (!buffer.hasRemaining()) {
					buffer = ByteBuffer.allocate(buffer.capacity() * 2).put(buffer.flip());
				}
				if (!batch.isEmpty()) {
					receivedBuffers.put(batch);
				}
			}
		} catch (IOException | InterruptedException e) {
			CFLogs.WEBSOCKETPROXY_LOG.info("WebSocket connector connection ended: " + e);
		} finally {
			connectors.remove(connector);
			close(connector);
		}
	}

	private static void startThread(String name, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
