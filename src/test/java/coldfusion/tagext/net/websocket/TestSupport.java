package coldfusion.tagext.net.websocket;

import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.EventListeners;
import coldfusion.server.ServiceFactory;

import java.beans.XMLEncoder;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Starts the service as the host does, on a web root of its own, and speaks WebSocket to it. */
public class TestSupport {

	public static final ObjectMapper JSON = new ObjectMapper();
	public static Path webRoot;
	public static MockServletContext servletContext;

	/** Settings of the shipped neo-websocket.xml, with overrides; written to dir and loaded from there. */
	public static WebSocketServiceImpl startService(Path dir, Map<String, Object> overrides) throws Exception {
		Map<String, Object> settings = new HashMap<>(Map.of("port", "8575", "startWebSocketService", true,
				"startListenerOnNormalPort", true, "enableWebsocketOverProxyPort", false, "maxFrameSize", 1024,
				"socketTimeout", 300, "logging", "debug"));
		settings.putAll(overrides);
		Path file = dir.resolve("neo-websocket.xml");
		try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file.toFile()))) {
			encoder.writeObject(settings);
		}
		webRoot = Files.createDirectories(dir.resolve("wwwroot/chat")).getParent();
		servletContext = new MockServletContext("file:" + webRoot, new FileSystemResourceLoader());
		WebSocketServiceImpl service = new WebSocketServiceImpl(file.toFile());
		ServiceFactory.setWebsocketService(service);
		service.load();
		service.start(servletContext);
		return service;
	}

	/** The host starts an application: its scope is registered and the before-start event fired. */
	public static ApplicationScope startApplication(Object application) {
		ApplicationScope scope = new ApplicationScope(application, servletContext);
		EventListeners.fireBeforeApplicationStart(scope);
		return scope;
	}

	public static Client connect(int port) throws Exception {
		return connect("ws://localhost:" + port + "/", HttpClient.newHttpClient());
	}

	public static Client connect(String uri, SSLContext ssl) throws Exception {
		return connect(uri, HttpClient.newBuilder().sslContext(ssl).build());
	}

	private static Client connect(String uri, HttpClient http) throws Exception {
		Exception last = null;
		for (int i = 0; i < 50; i++) { // the port binds asynchronously
			try {
				Client client = new Client();
				client.socket = http.newWebSocketBuilder().buildAsync(URI.create(uri), client).get(5, TimeUnit.SECONDS);
				return client;
			} catch (Exception e) {
				last = e;
				Thread.sleep(100);
			}
		}
		throw last;
	}

	/** A WebSocket client that queues each text message it receives. */
	public static class Client implements WebSocket.Listener {
		public WebSocket socket;
		public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		private final StringBuilder part = new StringBuilder();

		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			part.append(data);
			if (last) {
				received.add(part.toString());
				part.setLength(0);
			}
			ws.request(1);
			return null;
		}

		public void send(String text) {
			socket.sendText(text, true).join();
		}

		/** Sends a token of the application "chat" in the channels namespace, with the given entries. */
		public void send(String type, Object... keyValues) throws Exception {
			Map<String, Object> token = new HashMap<>(Map.of("ns", "coldfusion.websocket.channels", "type", type,
					"appName", "chat"));
			for (int i = 0; i < keyValues.length; i += 2) token.put((String) keyValues[i], keyValues[i + 1]);
			send(JSON.writeValueAsString(token));
		}

		/** The next message as a map; fails after five seconds. */
		public Map<String, Object> next() throws Exception {
			String text = received.poll(5, TimeUnit.SECONDS);
			if (text == null) throw new AssertionError("no message within 5 s");
			return JSON.readValue(text, Map.class);
		}

		/** The message that arrives within the time, or null. */
		public String poll(long millis) throws InterruptedException {
			return received.poll(millis, TimeUnit.MILLISECONDS);
		}

		public void close() {
			socket.abort();
		}
	}
}
