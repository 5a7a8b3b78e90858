/*
 * Tests the WebSocket tag, login and method calls end to end against one service, started once on
 * port 8575, and the test application "chat". render drives the tag as a page would and yields a
 * script carrying a key; welcome sends that key back over a client connection and looks up the
 * resulting server-side connection. invoke builds calls to Greeter.greet from the shared GREET
 * pairs, and serverSideApi calls WebSocketUtil directly to send and publish, checking what each
 * client receives.
 */
package coldfusion.tagext.net.websocket;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.tagext.net.websocket.TestSupport.Client;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;

import jakarta.servlet.http.Cookie;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockPageContext;

/** The page tag, authenticate, invoke and the server-side API. */
class WebSocketApiTest {
	/**
	 * Flattened key/value pairs, as Client.send expects, that call greet("Ann") on Greeter.
	 */
	static final List<Object> GREET = List.of("cfcName", "Greeter", "cfcMethod", "greet", "methodArguments", List.of("Ann"));

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		TestSupport.startService(dir, Map.of());
		TestSupport.startApplication(new chat.Application());
		// Registers login "login1" for user "ann" with role "admin"; the CFAUTHORIZATION_chat
		// cookie that render sets names it.
		SecurityScopeTracker.getInstance().addSecurity("login1", new SecurityTable("ann", "admin"));
	}

	/** Renders the tag and returns its script. */
	static String render(boolean useCFAuth) throws Exception {
		FusionContext fc = new FusionContext();
		fc.setApplicationName("chat");
		// The current context supplies the application name "chat" seen in the script; clearing it
		// afterwards leaves the test thread with no context.
		FusionContext.setCurrent(fc);
		MockHttpServletRequest request = new MockHttpServletRequest(TestSupport.servletContext);
		request.setCookies(new Cookie("CFAUTHORIZATION_chat", "login1"));
		MockPageContext page = new MockPageContext(TestSupport.servletContext, request);
		WebSocketTag tag = new WebSocketTag();
		tag.setPageContext(page);
		tag.setName("ws");
		tag.setOnMessage("onMsg");
		tag.setUseCFAuth(useCFAuth);
		tag.doStartTag();
		FusionContext.setCurrent(null);
		return page.getContentAsString();
	}

	/** A client welcomed with the key of a freshly rendered tag; returns its connection. */
	static AbstractClientConnection welcome(Client c, String script) throws Exception {
		// The key is the first quoted run of 36 hex digits and dashes in the script, the
		// UUID-shaped last argument of init.
		Matcher m = Pattern.compile("\"([0-9a-f-]{36})\"").matcher(script);
		assertTrue(m.find());
		c.send("welcome", "authKey", m.group(1));
		// The welcome reply carries the clientid under which ClientConnectionManager holds the
		// connection.
		return ClientConnectionManager.getClientConnection((String) c.next().get("clientid"));
	}

	/**
	 * Builds the pairs as GREET followed by the extra pairs, for example "referrer",
	 * "/chat/index.cfm", and returns the first reply.
	 */
	static Map<String, Object> invoke(Client c, String type, Object... more) throws Exception {
		Object[] kv = new Object[GREET.size() + more.length];
		for (int i = 0; i < kv.length; i++)
			kv[i] = i < GREET.size() ? GREET.get(i) : more[i - GREET.size()];
		c.send(type, kv);
		return c.next();
	}

	@Test
	void tagKeyAuthenticatesWelcomeOnce() throws Exception {
		String script = render(true);
		// The script is exactly one init call with the tag name, application, port, onMessage
		// handler and a fresh key.
		assertTrue(script.matches("<script type=\"text/javascript\">coldfusion\\.websocket\\.init\\(\"ws\",\"chat\",8575,null,\"onMsg\",null,null,null,\"[0-9a-f-]{36}\"\\);</script>"), script);
		AbstractClientConnection conn = welcome(TestSupport.connect(8575), script);
		assertEquals(TestSupport.servletContext.getRealPath("/"), conn.getWebRootPath());
		Map info = conn.getConnectionInfo();
		assertEquals(List.of(true, "ann", "admin"), List.of(info.get("authenticated"), info.get("username"), info.get("roles")));
		// The same key on a second connection yields an unauthenticated connection with no web
		// root, so a key works once.
		AbstractClientConnection again = welcome(TestSupport.connect(8575), script);
		assertNull(again.getWebRootPath());
		assertFalse(again.isAuthenticated());
	}

	@Test
	void authenticate() throws Exception {
		Client c = TestSupport.connect(8575);
		c.send("authenticate", "username", "ann", "password", "wrong");
		assertEquals("Authentication failed.", c.next().get("msg"));
		// An empty username gets code -1 rather than the failure message; the right password then
		// gives code 0 and marks the server-side connection authenticated.
		c.send("authenticate", "username", "", "password", "secret");
		assertEquals(-1, c.next().get("code"));
		c.send("authenticate", "username", "ann", "password", "secret");
		Map<String, Object> r = c.next();
		assertEquals(0, r.get("code"));
		assertTrue(ClientConnectionManager.getClientConnection((String) r.get("clientid")).isAuthenticated());
	}

	@Test
	void invoke() throws Exception {
		Client a = TestSupport.connect(8575), b = TestSupport.connect(8575);
		AbstractClientConnection conn = welcome(a, render(false));
		// A welcomed but unauthenticated connection is refused with code -1.
		assertEquals(-1, invoke(a, "invoke", "referrer", "/chat/index.cfm").get("code"));
		a.send("authenticate", "username", "ann", "password", "secret");
		a.next();
		assertEquals("\"Hello, Ann\"", invoke(a, "invoke", "referrer", "/chat/index.cfm").get("data"));
		String root = TestSupport.servletContext.getRealPath("/");
		// During the call, the thread context held the web root and the canonical path of the
		// referrer page under it.
		assertEquals(root + "|" + new File(root, "chat/index.cfm").getCanonicalPath(), chat.Greeter.context);
		// An unknown method answers code 4001 with the method name in the message.
		a.send("invoke", "cfcName", "Greeter", "cfcMethod", "nope", "referrer", "/chat/index.cfm");
		Map<String, Object> r = a.next();
		assertEquals(4001, r.get("code"));
		assertTrue(((String) r.get("msg")).contains("nope"));
		// The same bad call run on the test thread through the task processor still answers client
		// a, so the next lines can check this thread.
		WSTaskProcessor.getTaskProcessor().processWebSocketRequest(conn, TestSupport.JSON.writeValueAsString(Map.of("ns",
				"coldfusion.websocket.channels", "type", "invoke", "appName", "chat", "cfcName", "Greeter", "cfcMethod", "nope",
				"referrer", "/chat/index.cfm")));
		assertEquals(4001, a.next().get("code"));
		assertNull(FusionContext.getCurrent()); // a failed call leaves no context on the thread that handled it
		// A referrer that climbs above the web root is refused with 4001.
		assertEquals(4001, invoke(a, "invoke", "referrer", "/../index.cfm").get("code"));
		b.send("subscribe", "channel", "news.greet");
		b.next();
		// invokeAndPublish answers the caller with code 0 and delivers greet's result to b, the
		// channel's subscriber.
		assertEquals(0, invoke(a, "invokeAndPublish", "referrer", "/chat/index.cfm", "channel", "news.greet").get("code"));
		assertEquals("\"Hello, Ann\"", b.next().get("data"));
	}

	@Test
	void serverSideApi() throws Exception {
		Client a = TestSupport.connect(8575), b = TestSupport.connect(8575);
		// a's selector "price GT 100" filters on the headers given to publishMessage: price 50
		// reaches only b, price 150 reaches both.
		a.send("subscribe", "channel", "news.srv", "customOptions", Map.of("selector", "price GT 100"));
		String aid = (String) a.next().get("clientid");
		b.send("subscribe", "channel", "news.srv");
		b.next();
		// sendMessage targets one client by id and delivers the map as JSON text; an unknown id
		// throws ApplicationException.
		WebSocketUtil.sendMessage(aid, Map.of("x", 1));
		assertEquals("{\"x\":1}", a.next().get("data"));
		assertThrows(ApplicationException.class, () -> WebSocketUtil.sendMessage("nobody", "x"));
		WebSocketUtil.publishMessage("chat", "news.srv", "cheap", Map.of("price", 50));
		assertEquals("cheap", b.next().get("data"));
		WebSocketUtil.publishMessage("chat", "news.srv", "dear", Map.of("price", 150));
		assertEquals("dear", a.next().get("data"));
		assertEquals("dear", b.next().get("data"));
		// getAllChannels lists the configured channels and the subchannel news.srv; given a
		// channel name, it returns only that one.
		assertTrue(WebSocketUtil.getAllChannels("chat").containsAll(List.of("news", "stocks", "news.srv")));
		assertEquals(List.of("news.srv"), WebSocketUtil.getAllChannels("chat", "news.srv"));
		// a's entry from getClients records its channel and, under subscriberinfo, its custom
		// options.
		Map client = (Map) WebSocketUtil.getClients("chat", "news.srv").stream().filter(m -> aid.equals(((Map) m).get("clientid"))).findAny().get();
		assertEquals(List.of(aid, "news.srv", "price GT 100"), List.of(client.get("clientid"), client.get("subscribedchannel"),
				((Map) client.get("subscriberinfo")).get("selector")));
		assertEquals(2, WebSocketUtil.getSubscriberCount("chat", "news.srv", false));
		// Publishing to a channel that does not exist throws instead of being ignored.
		assertThrows(WebSocketUtil.ChannelNotFoundForPublishException.class, () -> WebSocketUtil.publishMessage("chat", "nosuch", "x"));
	}
}
