package coldfusion.tagext.net.websocket.server.proxy;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

/** SKELETON (issue 5). */
public class WSProxyServer {
	public static ArrayBlockingQueue<ArrayList<ProxyMessage>> receivedBuffers = new ArrayBlockingQueue<>(1000);
	public WSProxyServer(int port) { }
	public void start() { throw new UnsupportedOperationException("TODO"); }
	public void shutdown() { throw new UnsupportedOperationException("TODO"); }
}
