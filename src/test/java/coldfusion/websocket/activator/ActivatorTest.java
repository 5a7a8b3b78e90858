/*
 * Starts a StandaloneHost over a fresh config directory and web root, checks that the WebSocket
 * service it brings up answers a welcome on port 8575, then stops the host and waits until that
 * port can be bound again.
 */
package coldfusion.websocket.activator;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.StandaloneHost;
import coldfusion.tagext.net.websocket.TestSupport;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivatorTest {

	@Test
	void theHostStartsTheBundleWithTheShippedSettingsAndStopFreesThePort(@TempDir Path dir) throws Exception {
		StandaloneHost host = new StandaloneHost(dir.resolve("config").toFile(),
				Files.createDirectories(dir.resolve("www")).toFile());
		TestSupport.Client client = TestSupport.connect(8575);
		client.send("welcome", "appName", "chat");
		Map<String, Object> reply = client.next();
		assertEquals("response", reply.get("type"));
		assertEquals(0, reply.get("code"));
		assertNotNull(reply.get("clientid"));

		host.stop();
		// Tries to bind 51 times, 100 ms apart, and rethrows the last bind failure.
		for (int i = 0;; i++) {
			try (ServerSocket socket = new ServerSocket(8575)) {
				break;
			} catch (java.io.IOException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}
}
