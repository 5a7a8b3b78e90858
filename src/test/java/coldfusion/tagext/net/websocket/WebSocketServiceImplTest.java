package coldfusion.tagext.net.websocket;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceException;
import coldfusion.server.StandaloneHost;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebSocketServiceImplTest {

	@Test
	void settingsKeepTheirValuesAndThePasswordFollowsTheSeed(@TempDir Path dir) throws Exception {
		File file = dir.resolve("neo-websocket.xml").toFile();
		Files.copy(getClass().getResourceAsStream("/neo-websocket.xml"), file.toPath());
		StringWriter log = new StringWriter();
		org.apache.log4j.Logger.getLogger("websocket").addAppender(new WriterAppender(new SimpleLayout(), log));

		WebSocketServiceImpl service = new WebSocketServiceImpl(file);
		service.load();
		service.setLoggingEnabled("debug");
		CFLogs.WEBSOCKET_LOG.info("kept");
		assertEquals(8575, service.getPort());
		service.setPort(9000);
		service.setSSLEnabled(true);
		service.setKeyStorePassword("s3cret");
		service.store();
		assertFalse(Files.readString(file.toPath()).contains("s3cret"));

		WebSocketServiceImpl loaded = new WebSocketServiceImpl(file);
		loaded.load();
		assertEquals(9000, loaded.getPort());
		assertTrue(loaded.isSSLEnabled());
		assertEquals("s3cret", loaded.getKeyStorePassword());
		CFLogs.WEBSOCKET_LOG.info("dropped"); // the file holds no logging level: loggers off
		assertTrue(log.toString().contains("kept"));
		assertFalse(log.toString().contains("dropped"));

		PasswordUtils.getInstance().setSeed("a new seed");
		String reEncrypted = (String) loaded.websocket_settings.get("keystorePassword");
		assertEquals("s3cret", PasswordUtils.decryptPassword(reEncrypted, "a new seed"));
		loaded.reEncryptPasswordForMigration(PasswordUtils.encryptPassword("old", "old seed"), "old seed", "AES", 1, 0);
		assertEquals("old", PasswordUtils.decryptPassword((String) loaded.websocket_settings.get("keystorePassword"), null));

		loaded.websocket_settings.put("port", "x9000");
		loaded.store();
		assertThrows(ServiceException.class, () -> new WebSocketServiceImpl(file).load());
	}

	@Test
	void theHostStartsTheBundleWithTheShippedSettingsAndStopFreesThePort(@TempDir Path dir) throws Exception {
		StandaloneHost host = new StandaloneHost(dir.resolve("config").toFile(),
				Files.createDirectories(dir.resolve("www")).toFile());
		TestSupport.Client client = TestSupport.connect(8575);
		client.send("welcome");
		Map<String, Object> reply = client.next();
		assertEquals("response", reply.get("type"));
		assertEquals(0, reply.get("code"));
		assertNotNull(reply.get("clientid"));

		host.stop();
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
