/*
 * Plays the web server's connector on the proxy port: with enableWebsocketOverProxyPort, the
 * service on 28577 accepts plain TCP connections carrying framed messages for many clients. Each
 * frame holds a type byte, then a 4-byte length and the UTF-8 client id, then a 4-byte length and
 * the UTF-8 text; message builds frames and next reads them. As used here, type 1 with empty text
 * comes first for each client id, type 2 carries a JSON token, and type 4 ends the client, while
 * the service replies in type 2 frames. Both connections are opened once and shared by the tests,
 * which use distinct client ids.
 */
package coldfusion.tagext.net.websocket.server.proxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import coldfusion.tagext.net.websocket.TestSupport;
import coldfusion.tagext.net.websocket.WebSocketServiceImpl;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Plays the web server's connector: two connections to the proxy port, speaking its protocol. */
class WSProxyServerTest {

	static WebSocketServiceImpl service;
	/**
	 * Two connectors let a publisher on one reach a subscriber on the other.
	 */
	static Socket con1, con2;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		service = TestSupport.startService(dir, Map.of("port", "28577", "enableWebsocketOverProxyPort", true));
		TestSupport.startApplication(new chat.Application());
		con1 = new Socket("localhost", 28577);
		con2 = new Socket("localhost", 28577);
		// A missing reply fails with SocketTimeoutException after 5 s instead of hanging the test.
		con1.setSoTimeout(5000);
		con2.setSoTimeout(5000);
	}

	@AfterAll
	static void stop() throws Exception {
		service.stop();
		// new ServerSocket throws if the stopped service still holds the port.
		new ServerSocket(28577).close(); // the port is free again
	}

	@Test
	void welcomeRoundTrip() throws Exception {
		send(con1, 1, "w1", "");
		send(con1, 2, "w1", token("welcome"));
		Map<String, Object> reply = next(con1);
		assertEquals("w1", reply.get("to"));
		// Over the proxy, the client id in the reply is the id the connector chose.
		assertEquals("w1", reply.get("clientid"));
		assertEquals("welcome", reply.get("reqType"));

		// one batch: a welcome without appName fails, the next client's messages are still handled
		ByteArrayOutputStream batch = new ByteArrayOutputStream();
		batch.write(message(1, "x1", ""));
		// Renaming the key leaves x1's welcome without appName; next(con1) must still return w2's
		// reply, so x1's failure writes nothing to con1 ahead of it.
		batch.write(message(2, "x1", token("welcome").replace("\"appName\"", "\"app\"")));
		batch.write(message(1, "w2", ""));
		batch.write(message(2, "w2", token("welcome")));
		// A single write puts all four frames in the stream together, so the service must split
		// consecutive frames correctly.
		con1.getOutputStream().write(batch.toByteArray());
		assertEquals("w2", next(con1).get("clientid"));
	}

	@Test
	void publishReachesTheSubscriberUntilItCloses() throws Exception {
		send(con1, 1, "c1", "");
		send(con1, 2, "c1", token("subscribe", "channel", "news"));
		assertEquals("subscribe", next(con1).get("reqType"));
		send(con2, 1, "c2", "");
		send(con2, 2, "c2", token("publish", "channel", "news", "data", "hi"));
		assertEquals("publish", next(con2).get("reqType"));
		Map<String, Object> data = next(con1);
		assertEquals("c1", data.get("to"));
		assertEquals("hi", data.get("data"));

		// Type 4 for c1 removes both its client connection and its proxy connector, which is
		// polled for up to about 5 s.
		send(con1, 4, "c1", "");
		for (int i = 0; i < 50 && ClientConnectionManager.getClientConnection("c1") != null; i++) Thread.sleep(100);
		assertNull(ClientConnectionManager.getClientConnection("c1"));
		assertNull(WSProxyConnectionManager.getInstance().getConnector("c1"));
		send(con2, 2, "c2", token("publish", "channel", "news", "data", "again"));
		assertEquals("publish", next(con2).get("reqType"));
		con1.setSoTimeout(500);
		// With c1 gone, the second publish sends nothing down con1 within 500 ms.
		assertThrows(SocketTimeoutException.class, () -> next(con1));
	}

	static String token(String type, String... keyValues) throws Exception {
		Map<String, Object> token = new HashMap<>(Map.of("ns", "coldfusion.websocket.channels", "type", type, "appName", "chat"));
		// keyValues are name/value pairs added over the defaults; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) token.put(keyValues[i], keyValues[i + 1]);
		return TestSupport.JSON.writeValueAsString(token);
	}

	static void send(Socket connector, int type, String clientId, String text) throws Exception {
		connector.getOutputStream().write(message(type, clientId, text));
	}

	static byte[] message(int type, String clientId, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Both lengths count encoded bytes, not characters.
		byte[] id = clientId.getBytes(UTF_8), message = text.getBytes(UTF_8);
		// write(int) sends only the low byte, so types stay within 0 to 255.
		out.write(type);
		out.writeInt(id.length);
		out.write(id);
		out.writeInt(message.length);
		out.write(message);
		return bytes.toByteArray();
	}

	/** The next message for a client: a type 2 whose text is a token; "to" holds its client id. */
	static Map<String, Object> next(Socket connector) throws Exception {
		// DataInputStream adds no buffer of its own, so a new one on each call loses no bytes
		// between calls.
		DataInputStream in = new DataInputStream(connector.getInputStream());
		// Any frame other than type 2, or end of stream, where read gives -1, fails this
		// assertion.
		assertEquals(2, in.read());
		String clientId = new String(in.readNBytes(in.readInt()), UTF_8);
		Map<String, Object> token = TestSupport.JSON.readValue(in.readNBytes(in.readInt()), Map.class);
		token.put("to", clientId);
		return token;
	}
}
