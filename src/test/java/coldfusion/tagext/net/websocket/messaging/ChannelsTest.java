/*
 * Exercises the channel layer of the WebSocket service: registering channels from an application's
 * wschannels, looking up channels by dotted hierarchy, matching selectors, and subscribing,
 * publishing and unsubscribing over real client connections. One service and the chat application
 * are started once for the whole class. Each test opens its clients through client(), which
 * records them so that closeAll can shut them after the test. The helpers sub and publish send one
 * request and return the next message the client receives, so they rely on the reply arriving
 * before any data message.
 */
package coldfusion.tagext.net.websocket.messaging;

import static org.junit.jupiter.api.Assertions.*;

import chat.StockListener;
import coldfusion.tagext.net.websocket.TestSupport;
import coldfusion.tagext.net.websocket.TestSupport.Client;
import coldfusion.tagext.net.websocket.WebSocketServiceImpl;
import coldfusion.tagext.net.websocket.WebSocketUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Channels over real clients, through ChannelRequestProcessor. */
class ChannelsTest {
	/**
	 * Shared by all tests; registrationAndClearing calls beforeApplicationStop on it directly.
	 */
	static WebSocketServiceImpl service;
	final List<Client> open = new ArrayList<>();

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		// No settings are given, yet client() connects on 8575, so the tests depend on that being
		// the service's default port.
		service = TestSupport.startService(dir, Map.of());
		// The chat application supplies the channels used below, such as news and stocks.
		TestSupport.startApplication(new chat.Application());
	}

	@AfterEach
	void closeAll() throws Exception {
		open.forEach(Client::close);
		// Removal of a closed client is asynchronous, as the polling loops below show, so this
		// pause gives the server time to drop them before the next test.
		Thread.sleep(300);
	}

	Client client() throws Exception {
		Client c = TestSupport.connect(8575);
		open.add(c);
		return c;
	}

	static Map<String, Object> sub(Client c, String channel, Object... options) throws Exception {
		// Only the first two varargs become customOptions, and no options give an empty map; for
		// example, sub(b, "stocks", "trader", "loud") sends {trader: loud}.
		c.send("subscribe", "channel", channel, "customOptions", options.length == 0 ? Map.of() : Map.of(options[0], options[1]));
		// This is taken to be the reply to the subscribe, so a data message queued earlier would
		// be returned in its place.
		return c.next();
	}

	static Map<String, Object> publish(Client c, String channel, Object data, Object... options) throws Exception {
		c.send("publish", "channel", channel, "data", data, "customOptions", options.length == 0 ? Map.of() : Map.of(options[0], options[1]));
		return c.next();
	}

	/**
	 * Minimal application with one channel, "a", and no listener.
	 */
	public static class Other {
		public String name = "other";
		public List<Map<String, String>> wschannels = List.of(Map.of("name", "a"));
	}

	public static class Broken {
		public String name = "broken";
		/**
		 * The listener named here cannot be found, so starting this application must throw
		 * ChannelInitializationException.
		 */
		public List<Map<String, String>> wschannels = List.of(Map.of("name", "b", "cfclistener", "NoSuchListener"));
	}

	@Test
	void registrationAndClearing() {
		var scope = TestSupport.startApplication(new Other());
		assertEquals(List.of("a"), WebSocketUtil.getAllChannels("other"));
		service.beforeApplicationStop(scope);
		assertEquals(List.of(), WebSocketUtil.getAllChannels("other"));
		assertThrows(WebSocketServiceImpl.ChannelInitializationException.class, () -> TestSupport.startApplication(new Broken()));
	}

	@Test
	void hierarchyRules() {
		ChannelManager m = ChannelManager.getInstance("chat");
		// Lookup ignores case: "NEWS" finds the chat application's news channel.
		Channel news = m.getChannel("NEWS");
		assertNull(m.getChannel("news.rule"));
		Channel dummy = m.getChannel("news.rule", false, true);
		assertSame(news.getChannelListener(), dummy.getChannelListener());
		assertNull(m.getChannel("news.rule"));
		// Passing true creates and stores the subchannel at any depth, under a lowercase name,
		// inheriting the top channel's listener; a missing root such as nosuch gives null under
		// either form.
		Channel deep = m.getChannel("News.Rule.X", true);
		assertSame(deep, m.getChannel("news.rule.x"));
		assertSame(news.getChannelListener(), deep.getChannelListener());
		assertNull(m.getChannel("nosuch.x", true));
		assertNull(m.getChannel("nosuch.x", false, true));
	}

	@Test
	void selectorRules() {
		// Operator words and field names ignore case: Price matches "price", and kind matches
		// "KIND".
		ChannelRequestHeader h = ChannelUtil.parseRequestHeader("x", Map.of("selector", "Price GT 100 AND kind NEQ 'x'"));
		assertTrue(h.matches(Map.of("price", 150, "KIND", "y")));
		assertFalse(h.matches(Map.of("price", 150, "kind", "x")));
		// A field the message lacks makes the comparison false, not an error.
		assertFalse(h.matches(Map.of("kind", "y")));
		// A header with no selector matches any message.
		assertTrue(new ChannelRequestHeader().matches(Map.of()));
	}

	@Test
	void publishReachesSubscribers() throws Exception {
		Client a = client(), b = client(), c = client();
		assertEquals(0, sub(a, "news").get("code"));
		String bid = (String) sub(b, "news").get("clientid");
		// The publisher b is also subscribed, so it receives its own message too.
		assertEquals(0, publish(b, "news", Map.of("t", "hi")).get("code"));
		for (Client x : List.of(a, b)) {
			Map<String, Object> m = x.next();
			// Map data arrives serialised as a JSON string, and publisherid is b's client id.
			assertEquals(List.of("data", "{\"t\":\"hi\"}", "news", bid),
					List.of(m.get("type"), m.get("data"), m.get("channelname"), m.get("publisherid")));
		}
		assertNull(c.poll(300));
	}

	@Test
	void hierarchy() throws Exception {
		Client a = client(), b = client();
		sub(a, "news");
		// A subscription already held on a superchannel covers its subchannels, so this request is
		// refused with this message.
		assertEquals("Client is already subscribed to superchannel 'news'", sub(a, "news.sports").get("msg"));
		sub(b, "news.sports");
		// The reverse succeeds, and the superchannel replaces b's subchannel subscription, so
		// getSubscriptions lists only news.
		assertEquals(0, sub(b, "news").get("code"));
		b.send("getSubscriptions", "channel", "");
		assertEquals(List.of("news"), b.next().get("channels"));
		// Both a and b reach news.sports only through news; each gets exactly one copy, which b's
		// empty poll confirms.
		publish(a, "news.sports", "goal");
		for (Client x : List.of(a, b))
			assertEquals("news.sports", x.next().get("channelname"));
		assertNull(b.poll(300));
		Client c = client(), d = client();
		sub(c, "news.tech");
		// c holds only news.tech, but unsubscribing from its superchannel still succeeds and stops
		// delivery on news.tech.
		c.send("unsubscribe", "channel", "news");
		assertEquals(0, c.next().get("code"));
		publish(a, "news.tech", "again");
		assertEquals("again", a.next().get("data"));
		assertNull(c.poll(300));
		// welcome with subscribeTo produces two replies: the welcome response and the subscription
		// result. Because news replaces news.tech, the count is 3: a, b and d.
		d.send("welcome", "subscribeTo", "news.tech,news");
		d.next();
		d.next();
		assertEquals(3, WebSocketUtil.getSubscriberCount("chat", "news.tech", false));
		d.close();
		// Removal on close is asynchronous, so the count is polled for up to about 5 s.
		for (int i = 0; i < 50 && WebSocketUtil.getSubscriberCount("chat", "news.tech", false) > 2; i++)
			Thread.sleep(100);
		assertEquals(2, WebSocketUtil.getSubscriberCount("chat", "news.tech", false));
	}

	@Test
	void selectors() throws Exception {
		Client a = client(), b = client(), c = client();
		// A subscriber's selector is tested against the publisher's customOptions: price 50 fails
		// and 150 passes, so "dear" is a's first data message.
		sub(a, "news.sel", "selector", "price GT 100");
		publish(b, "news.sel", "cheap", "price", 50);
		publish(b, "news.sel", "dear", "price", 150);
		assertEquals("dear", a.next().get("data"));
		sub(c, "news.sel2", "vip", 1);
		sub(b, "news.sel2");
		// A publisher's selector is tested against each subscriber's customOptions: c has vip 1,
		// while b has none and gets nothing.
		publish(a, "news.sel2", "psst", "selector", "vip EQ 1");
		assertEquals("psst", c.next().get("data"));
		assertNull(b.poll(300));
	}

	@Test
	void listenerRefusals() throws Exception {
		Client a = client(), b = client(), c = client();
		Map<String, Object> r = sub(a, "stocks");
		// The stocks listener refuses a subscriber with no trader option, giving code -1 with this
		// message.
		assertEquals(List.of(-1, "Access denied."), List.of(r.get("code"), r.get("msg")));
		sub(b, "stocks", "trader", "loud");
		sub(c, "stocks", "trader", "quiet");
		publish(a, "stocks", "up");
		assertEquals("up", b.next().get("data"));
		assertNull(c.poll(300));
		// A publish whose customOptions hold boom gets error code 4001 instead of 0.
		assertEquals(4001, publish(a, "stocks", "x", "boom", 1).get("code"));
	}

	@Test
	void unsubscribe() throws Exception {
		Client a = client(), b = client(), c = client();
		String aid = (String) sub(a, "news.unsub").get("clientid");
		a.send("unsubscribe", "channel", "news.unsub");
		assertEquals(0, a.next().get("code"));
		publish(b, "news.unsub", "x");
		assertNull(a.poll(300));
		c.send("unsubscribe", "channel", "news");
		// Unsubscribing from a channel the client never joined gives -1.
		assertEquals(-1, c.next().get("code"));
		a.close(); // subscribed to nothing now: its record goes all the same
		ChannelManager m = ChannelManager.getInstance("chat");
		for (int i = 0; i < 50 && m.getSubscriber(aid) != null; i++) Thread.sleep(100);
		assertNull(m.getSubscriber(aid));
	}

	@Test
	void countsSubscriptionsAndWelcome() throws Exception {
		Client a = client(), b = client();
		// nosuch is not a chat channel, so the second reply reports it separately from news.count.
		a.send("welcome", "subscribeTo", "news.count,nosuch");
		a.next();
		Map<String, Object> r = a.next();
		assertEquals(List.of("news.count", "nosuch"), List.of(r.get("channelssubscribedto"), r.get("channelsnotsubscribedto")));
		sub(b, "news.count");
		b.send("getSubscriberCount", "channel", "news.count");
		// The count of 2 covers a, subscribed through welcome, and b.
		assertEquals(2, b.next().get("subscriberCount"));
		a.send("getSubscriptions", "channel", "");
		assertEquals(List.of("news.count"), a.next().get("channels"));
	}

	@Test
	void closingRemovesFromChannels() throws Exception {
		Client a = client(), b = client();
		sub(a, "stocks.close", "trader", "gone");
		sub(b, "stocks.close", "trader", "stays");
		assertEquals(2, WebSocketUtil.getSubscriberCount("chat", "stocks.close", false));
		a.close(); // the listener hears of it just after the count drops
		for (int i = 0; i < 50 && (WebSocketUtil.getSubscriberCount("chat", "stocks.close", false) > 1
				|| StockListener.unsubscribed.stream().noneMatch(u -> "gone".equals(u.get("trader")))); i++)
			Thread.sleep(100);
		assertEquals(1, WebSocketUtil.getSubscriberCount("chat", "stocks.close", false));
		assertTrue(StockListener.unsubscribed.stream().anyMatch(i -> "gone".equals(i.get("trader"))));
	}
}
