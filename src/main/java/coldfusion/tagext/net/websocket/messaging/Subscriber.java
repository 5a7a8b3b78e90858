package coldfusion.tagext.net.websocket.messaging;

import coldfusion.runtime.Struct;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A connection subscribing in one application: its connection and the lowercase ids of its channels. */
public class Subscriber {
	private final AbstractClientConnection connection;
	private final SubscriberData subscriberData;
	private final CopyOnWriteArrayList<String> channels = new CopyOnWriteArrayList<String>();

	Subscriber(AbstractClientConnection connection, SubscriberData subscriberData) {
		this.connection = connection;
		this.subscriberData = subscriberData;
	}

	public AbstractClientConnection getConnection() {
		return connection;
	}

	public String getConnectionId() {
		return connection.getConnectionId();
	}

	/** The live list of channel ids; callers edit it directly. */
	public List<String> getChannels() {
		return channels;
	}

	public void addChannel(String c) {
		channels.addIfAbsent(c);
	}

	public void removeChannel(String c) {
		channels.remove(c);
	}

	/** The request info given for the channel (or null). */
	public ChannelRequestHeader getRequestHeader(String channelId) {
		return subscriberData.getWSRequestInfo(channelId);
	}

	/** The subscriber info for the channel: its custom options plus "connectioninfo". */
	public Struct getInfo(String channelId) {
		return ChannelListener.getInfo(connection, getRequestHeader(channelId));
	}
}
