/*
 * Starts one shared service on port 28575 with maxFrameSize 1, then checks three things. The
 * engine keeps serving its plain port when its SSL port is taken, and can be stopped and started
 * again. A welcome reply reaches only its sender, and closing removes the connection. Frames that
 * are too big, binary, or not JSON are handled without breaking the connection.
 */
package coldfusion.tagext.net.websocket.server;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.tagext.net.websocket.TestSupport;
import coldfusion.tagext.net.websocket.TestSupport.Client;
import coldfusion.tagext.net.websocket.WebSocketServiceImpl;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebSocketPortTest {

	static WebSocketServiceImpl service;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		// With maxFrameSize 1, a welcome padded by 2048 characters is refused with 4001, while a
		// short welcome passes.
		service = TestSupport.startService(dir, Map.of("port", "28575", "maxFrameSize", 1));
	}

	static void welcome(int port) throws Exception {
		Client c = TestSupport.connect(port);
		c.send("welcome", "appName", "chat");
		assertEquals(0, c.next().get("code"));
		c.close();
	}

	@Test
	void aTakenPortLeavesTheOtherListeningAndTheEngineStartsAgain() throws Exception {
		// This second engine uses other ports so that it does not collide with the shared one on
		// 28575; its SSL port is then held open by the ServerSocket below.
		service.setPort(28578);
		service.setSSLEnabled(true);
		service.setSSLPort(28579);
		WebSocketEngine engine = new WebSocketEngine();
		try (ServerSocket taken = new ServerSocket(28579)) {
			// Startup must not fail on the taken SSL port; the plain port 28578 still answers, and
			// the engine reports running.
			engine.start(service);
			Thread.sleep(3000); // event loop groups that are shut down close their channels after 2 s
			welcome(28578);
			assertTrue(engine.isRunning());
		}
		engine.stop();
		Thread.sleep(3000);
		// After stop and the wait, the same ports can be bound again by a fresh start.
		engine.start(service);
		welcome(28578);
		engine.stop();
	}

	@Test
	void welcomeGoesToItsSenderOnlyAndCloseRemovesTheConnection() throws Exception {
		Client a = TestSupport.connect(28575), b = TestSupport.connect(28575);
		a.send("welcome", "appName", "chat");
		Map<String, Object> reply = a.next();
		// The client id differs on each run, so it is removed before the rest of the reply is
		// compared exactly.
		String id = (String) reply.remove("clientid");
		assertEquals(Map.of("type", "response", "reqType", "welcome", "code", 0, "msg", "ok", "ns",
				"coldfusion.websocket.channels"), reply);
		b.send("welcome", "appName", "chat");
		assertNotEquals(id, b.next().get("clientid"));
		// b's welcome must not be echoed to a.
		assertNull(a.poll(300));

		assertNotNull(ClientConnectionManager.getClientConnection(id));
		a.close();
		for (int i = 0; i < 50 && ClientConnectionManager.getClientConnection(id) != null; i++) Thread.sleep(100);
		assertNull(ClientConnectionManager.getClientConnection(id));
	}

	@Test
	void oversizedBinaryAndNonJsonFrames() throws Exception {
		Client c = TestSupport.connect(28575);
		c.send("welcome", "pad", "x".repeat(2048));
		Map<String, Object> error = c.next();
		assertEquals(4001, error.get("code"));
		assertEquals("welcome", error.get("reqType"));
		// A binary frame and a non-JSON text get no reply within 500 ms, and the connection still
		// serves the welcome that follows.
		c.socket.sendBinary(ByteBuffer.wrap(new byte[] { 1 }), true).join();
		c.send("not json");
		assertNull(c.poll(500));
		c.send("welcome", "appName", "chat");
		assertEquals(0, c.next().get("code"));
		for (String pad : new String[] { "", "x".repeat(2048) }) {
			String text = TestSupport.JSON.writeValueAsString(Map.of("ns", "coldfusion.websocket.channels",
					"type", "welcome", "appName", "chat", "pad", pad));
			// Sent as two fragments split at 20 characters, the limit applies to the whole
			// message: an empty pad gives 0, and the 2048 pad gives 4001.
			c.socket.sendText(text.substring(0, 20), false).join();
			c.socket.sendText(text.substring(20), true).join();
			assertEquals(pad.isEmpty() ? 0 : 4001, c.next().get("code"));
		}
	}
}
