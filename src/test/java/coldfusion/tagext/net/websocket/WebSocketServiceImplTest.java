/*
 * Runs one settings file through a full cycle: values are loaded, changed, stored and reloaded by
 * fresh service instances. The keystore password is written only encrypted and is re-encrypted
 * when the seed changes. The logging setting is applied to the websocket logger, an invalid port
 * is rejected on load, and the shipped default file survives a store and reload.
 */
package coldfusion.tagext.net.websocket;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceException;
import coldfusion.util.PasswordUtils;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebSocketServiceImplTest {

	@Test
	void settingsKeepTheirValuesAndThePasswordFollowsTheSeed(@TempDir Path dir) throws Exception {
		File file = dir.resolve("neo-websocket.xml").toFile();
		try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file))) {
			encoder.writeObject(new HashMap<>(Map.of("port", "8575", "logging", "debug")));
		}
		StringWriter log = new StringWriter();
		// The appender captures the websocket logger's output: "kept" at info is logged under
		// debug, "dropped" is not once logging is set to info.
		org.apache.log4j.Logger.getLogger("websocket").addAppender(new WriterAppender(new SimpleLayout(), log));

		WebSocketServiceImpl service = new WebSocketServiceImpl(file);
		service.load();
		CFLogs.WEBSOCKET_LOG.info("kept");
		assertEquals(8575, service.getPort());
		service.setPort(9000);
		service.setSSLEnabled(true);
		service.setKeyStorePassword("s3cret");
		service.store();
		// store writes the password encrypted, while load in a new instance gives back the clear
		// text.
		assertFalse(Files.readString(file.toPath()).contains("s3cret"));

		WebSocketServiceImpl loaded = new WebSocketServiceImpl(file);
		loaded.load();
		assertEquals(9000, loaded.getPort());
		assertTrue(loaded.isSSLEnabled());
		assertEquals("s3cret", loaded.getKeyStorePassword());
		loaded.setLoggingEnabled("info");
		CFLogs.WEBSOCKET_LOG.info("dropped");
		assertTrue(log.toString().contains("kept"));
		assertFalse(log.toString().contains("dropped"));

		// Changing the seed re-encrypts the held password, so the stored value now decrypts with
		// the new seed.
		PasswordUtils.getInstance().setSeed("a new seed");
		String reEncrypted = (String) loaded.websocket_settings.get("keystorePassword");
		assertEquals("s3cret", PasswordUtils.decryptPassword(reEncrypted, "a new seed"));
		// Migration decrypts a value made under the old seed and stores it again, readable as
		// "old".
		loaded.reEncryptPasswordForMigration(PasswordUtils.encryptPassword("old", "old seed"), "old seed", "AES", 1, 0);
		assertEquals("old", PasswordUtils.decryptPassword((String) loaded.websocket_settings.get("keystorePassword"), null));

		// A password set before a seed change and stored after it still loads as "new".
		loaded.setKeyStorePassword("new");
		PasswordUtils.getInstance().setSeed("a third seed");
		loaded.store();
		WebSocketServiceImpl again = new WebSocketServiceImpl(file);
		again.load();
		assertEquals("new", again.getKeyStorePassword());

		// A non-numeric port written straight into the settings map makes a later load throw
		// ServiceException.
		loaded.websocket_settings.put("port", "x9000");
		loaded.store();
		assertThrows(ServiceException.class, () -> new WebSocketServiceImpl(file).load());

		File shipped = dir.resolve("shipped.xml").toFile();
		Files.copy(getClass().getResourceAsStream("/neo-websocket.xml"), shipped.toPath());
		WebSocketServiceImpl fresh = new WebSocketServiceImpl(shipped);
		fresh.load();
		fresh.setPort(9100);
		fresh.store();
		WebSocketServiceImpl reloaded = new WebSocketServiceImpl(shipped);
		reloaded.load();
		// The shipped file loads with an empty keystore password, and a changed port survives its
		// store and reload.
		assertEquals(List.of(9100, ""), List.of(reloaded.getPort(), reloaded.getKeyStorePassword()));
	}
}
