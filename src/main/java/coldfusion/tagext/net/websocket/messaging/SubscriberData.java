package coldfusion.tagext.net.websocket.messaging;

import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.TokenMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A connection's Subscriber in one application and its request info per channel (lowercase id). */
public class SubscriberData {
	private final Subscriber subscriber;
	private final Map<String, ChannelRequestHeader> requestInfo = new ConcurrentHashMap<String, ChannelRequestHeader>();

	/** Parses the token's channel request info, compiling its selector. */
	public SubscriberData(AbstractClientConnection c, TokenMap t) {
		this(c, t, false);
	}

	/** Parses the token's channel request info, without compiling a selector when withoutSelectors is true. */
	public SubscriberData(AbstractClientConnection c, TokenMap t, boolean withoutSelectors) {
		subscriber = new Subscriber(c, this);
		if (withoutSelectors)
			parseSubscriberRequestInfoSafe(t);
		else
			parseSubscriberRequestInfo(t);
	}

	public void parseSubscriberRequestInfo(TokenMap t) {
		put(t.getString(ChannelConstants.CHANNEL), ChannelUtil.parseRequestHeader(t));
	}

	public void parseSubscriberRequestInfoSafe(TokenMap t) {
		put(t.getString(ChannelConstants.CHANNEL), ChannelUtil.parseRequestHeaderWithoutSelectors(t));
	}

	/** Parses the token's custom options again for the channel, this time compiling the selector. */
	public void compileSelectorsForChannel(TokenMap t, String channel) {
		put(channel, ChannelUtil.parseRequestHeader(channel, (Map) t.get(ChannelConstants.CUSTOM_OPTIONS)));
	}

	private void put(String channel, ChannelRequestHeader header) {
		requestInfo.put(channel.toLowerCase(), header);
	}

	public ChannelRequestHeader getWSRequestInfo(String channel) {
		return requestInfo.get(channel.toLowerCase());
	}

	public void removeWSRequestInfo(String channel) {
		requestInfo.remove(channel.toLowerCase());
	}

	public Subscriber getSubscriber() {
		return subscriber;
	}
}
