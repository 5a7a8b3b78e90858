package coldfusion.tagext.net.websocket.messaging;

import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.TokenMap;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;

import jakarta.servlet.ServletContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A running channel of an application. A dotted name is a subchannel ("news.sports" under
 * "news"); a message on a channel also reaches the subscribers of its superchannels.
 */
public class Channel {
	private final String name;
	private final ServletContext servletContext;
	private final ChannelListener channelListener;
	private final ChannelManager channelManager;
	/** This channel's own subscribers, by connection id. */
	private final Map<String, Subscriber> subscribers = new ConcurrentHashMap<String, Subscriber>();

	Channel(String name, ServletContext servletContext, ChannelListener channelListener, ChannelManager channelManager) {
		this.name = name;
		this.servletContext = servletContext;
		this.channelListener = channelListener;
		this.channelManager = channelManager;
	}

	public String getName() {
		return name;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public ChannelListener getChannelListener() {
		return channelListener;
	}

	public void subscribe(Subscriber s) {
		subscribers.put(s.getConnectionId(), s);
	}

	/** Drops the subscriber from this channel only and, when it was here, calls afterUnsubscribe. */
	public void unsubscribe(Subscriber s) {
		if (subscribers.remove(s.getConnectionId()) != null)
			channelListener.afterUnsubscribe(s.getInfo(name));
	}

	/**
	 * Every client that a message on this channel reaches, once: its subscriber by connection id,
	 * mapped to the channel (this one or a superchannel) it subscribed to. A subscriber counts on a
	 * channel only while that channel is in its own channel list.
	 */
	public Map<Subscriber, Channel> getRecipients() {
		Map<String, Subscriber> byId = new LinkedHashMap<String, Subscriber>();
		Map<Subscriber, Channel> recipients = new LinkedHashMap<Subscriber, Channel>();
		String id = name.toLowerCase();
		for (Channel c = this;;) {
			if (c != null) {
				for (Subscriber s : c.subscribers.values()) {
					if (s.getChannels().contains(id) && byId.putIfAbsent(s.getConnectionId(), s) == null)
						recipients.put(s, c);
				}
			}
			int dot = id.lastIndexOf('.');
			if (dot <= 0)
				return recipients;
			id = id.substring(0, dot);
			c = channelManager.getChannel(id);
		}
	}

	/**
	 * Sends a copy of the token, with "channelname" and, given a publisher, "publisherid", to each
	 * recipient whose selector holds for the publisher's info, for whose info the publisher's
	 * selector holds, and to whom the listener's canSendMessage agrees.
	 */
	public void broadcastToken(AbstractClientConnection publisher, TokenMap token, ChannelRequestHeader header) {
		Struct publisherInfo = ChannelListener.getInfo(publisher, header);
		Object message = channelListener.beforePublish(token.get(ChannelConstants.DATA), publisherInfo);
		for (Map.Entry<Subscriber, Channel> e : getRecipients().entrySet()) {
			Subscriber s = e.getKey();
			ChannelRequestHeader subscriberHeader = s.getRequestHeader(e.getValue().getName());
			Struct subscriberInfo = ChannelListener.getInfo(s.getConnection(), subscriberHeader);
			if ((subscriberHeader != null && !subscriberHeader.matches(publisherInfo))
					|| (header != null && !header.matches(subscriberInfo))
					|| !channelListener.canSendMessage(message, subscriberInfo, publisherInfo))
				continue;
			Object data = channelListener.beforeSendMessage(message, subscriberInfo);
			TokenMap copy = new TokenMap(new LinkedHashMap<String, Object>(token.getMap()));
			copy.put(ChannelConstants.DATA, data instanceof String ? data : JSONUtils.serializeJSON(data));
			copy.setString(ChannelConstants.CHANNEL_NAME, name);
			if (publisher != null)
				copy.setString(ChannelConstants.PUBLISHER_ID, publisher.getConnectionId());
			WSTaskProcessor.sendToken(s.getConnection(), copy);
		}
	}
}
