/*
 * Makes a self-signed RSA key in a PKCS12 keystore with the JDK's keytool, starts the service on
 * plain port 28576 and SSL port 28543 with that keystore, and checks that a welcome is answered on
 * both ports.
 */
package coldfusion.tagext.net.websocket.server;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.tagext.net.websocket.TestSupport;
import coldfusion.tagext.net.websocket.TestSupport.Client;

import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebSocketSSLTest {

	static Path keystore;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		keystore = dir.resolve("ws.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "ws", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "secret").inheritIO().start();
		// A non-zero exit from keytool means there is no keystore, so setup stops here.
		assertEquals(0, keytool.waitFor());
		TestSupport.startService(dir, Map.of("port", "28576", "sslEnabled", true, "sslport", "28543", "keystoreLocation", keystore.toString()))
				.setKeyStorePassword("secret");
	}

	@Test
	void welcomeOnTheSslPortWhileThePlainPortWorks() throws Exception {
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The generated keystore doubles as the trust store, so the client trusts exactly this
		// self-signed certificate.
		trust.init(KeyStore.getInstance(keystore.toFile(), "secret".toCharArray()));
		SSLContext ssl = SSLContext.getInstance("TLS");
		// No key managers are given, so the client presents no certificate of its own.
		ssl.init(null, trust.getTrustManagers(), null);
		for (Client c : List.of(TestSupport.connect("wss://localhost:28543/", ssl), TestSupport.connect(28576))) {
			c.send("welcome", "appName", "chat");
			assertEquals("welcome", c.next().get("reqType"));
		}
	}
}
