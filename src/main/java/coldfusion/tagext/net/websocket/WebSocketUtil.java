package coldfusion.tagext.net.websocket;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;
import coldfusion.tagext.net.websocket.messaging.Channel;
import coldfusion.tagext.net.websocket.messaging.ChannelConstants;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;
import coldfusion.tagext.net.websocket.messaging.ChannelUtil;
import coldfusion.tagext.net.websocket.messaging.Subscriber;
import coldfusion.tagext.net.websocket.server.cluster.WebSocketClusterManager;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.TokenMap;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The server-side API: messages, channels and clients of an application, and the thread's WebSocketContext. */
public class WebSocketUtil {
	private static final String NS_CHANNELS = "coldfusion.websocket.channels";
	private static final ThreadLocal<WebSocketContext> threadContext = new ThreadLocal<WebSocketContext>();

	/** Sends the client a "data" token; an unknown client id raises ApplicationException. */
	public static void sendMessage(String clientId, Object message) {
		AbstractClientConnection connection = ClientConnectionManager.getClientConnection(clientId);
		if (connection == null)
			throw new ApplicationException("No client is connected with the id '" + clientId + "'.");
		WSTaskProcessor.sendToken(connection, dataToken(message));
	}

	public static void publishMessage(String appName, String channel, Object message) {
		publishMessage(appName, channel, message, null);
	}

	public static void publishMessage(String appName, String channel, Object message, Map filterCriteria) {
		publishMessage(appName, channel, message, filterCriteria, false);
	}

	/**
	 * Publishes as a client would, from no connection: a "selector" in filterCriteria applies to the
	 * subscribers, its other entries are the message's info for their selectors.
	 */
	public static void publishMessage(String appName, String channel, Object message, Map filterCriteria, boolean isClustered) {
		Channel lChannel = ChannelManager.getInstance(appName).getChannel(channel, true);
		if (lChannel == null)
			throw new ChannelNotFoundForPublishException(channel);
		TokenMap token = dataToken(message);
		lChannel.broadcastToken(null, token, ChannelUtil.parseRequestHeader(channel, filterCriteria));
		if (isClustered && isClusterInitialized())
			WebSocketClusterManager.getInstance().delegatePublishMessage(appName, channel, token.getString(ChannelConstants.DATA), filterCriteria);
	}

	/** The local part of a peer's publishMessage. */
	public static void publishMessage_Remote(String appName, String channel, String message, Map filterCriteria, boolean isClustered) {
		publishMessage(appName, channel, message, filterCriteria, isClustered);
	}

	public static List getAllChannels(String appName) {
		return getAllChannels(appName, null);
	}

	public static List getAllChannels(String appName, String channelName) {
		return getAllChannels(appName, channelName, false);
	}

	/** Names of the running channels; given a channel, it and its subchannels. */
	public static List getAllChannels(String appName, String channelName, boolean clustered) {
		List<String> names = new ArrayList<String>();
		String id = channelName == null ? null : channelName.toLowerCase();
		for (Channel c : ChannelManager.getInstance(appName).getChannels()) {
			String cid = c.getName().toLowerCase();
			if (id == null || cid.equals(id) || cid.startsWith(id + "."))
				names.add(c.getName());
		}
		if (clustered && isClusterInitialized()) {
			for (Object name : WebSocketClusterManager.getInstance().delegateGetChannels(appName, channelName)) {
				if (!names.contains(name))
					names.add((String) name);
			}
		}
		return names;
	}

	/**
	 * For each client that a message on the channel reaches: clientid, connectiontime,
	 * subscriberinfo (its info for the channel it subscribed to) and subscribedchannel.
	 */
	public static List getClients(String appName, String channelName) {
		List<Struct> clients = new ArrayList<Struct>();
		for (Map.Entry<Subscriber, Channel> e : recipients(appName, channelName).entrySet()) {
			Struct client = new Struct();
			client.put(ChannelConstants.CLIENT_ID, e.getKey().getConnectionId());
			client.put(ChannelConstants.CONNECTIONTIME, e.getKey().getConnection().getConnectionTime());
			client.put(ChannelConstants.SUBSCRIBERINFO, e.getKey().getInfo(e.getValue().getName()));
			client.put(ChannelConstants.SUBSCRIBEDCHANNEL, e.getValue().getName());
			clients.add(client);
		}
		return clients;
	}

	public static List getAllClients(String appName, String channelName, boolean clustered) {
		List clients = getClients(appName, channelName);
		if (clustered && isClusterInitialized())
			clients.addAll(WebSocketClusterManager.getInstance().delegateGetClients(appName, channelName));
		return clients;
	}

	public static int getSubscriberCount(String appName, String channelName, boolean clustered) {
		int count = recipients(appName, channelName).size();
		if (clustered && isClusterInitialized())
			count += WebSocketClusterManager.getInstance().delegateGetSubscriberCount(appName, channelName);
		return count;
	}

	/** Puts a new context on the calling thread. */
	public static WebSocketContext createWSThreadContext() {
		WebSocketContext context = new WebSocketContext();
		threadContext.set(context);
		return context;
	}

	/** The calling thread's context, created when absent. */
	public static WebSocketContext getWSThreadContext() {
		WebSocketContext context = threadContext.get();
		return context != null ? context : createWSThreadContext();
	}

	private static Map<Subscriber, Channel> recipients(String appName, String channelName) {
		Channel channel = ChannelManager.getInstance(appName).getChannel(channelName, false, true);
		if (channel == null)
			throw new ChannelNotFoundException(channelName);
		return channel.getRecipients();
	}

	/** A "data" token whose data is the message: a string as is, anything else as JSON. */
	private static TokenMap dataToken(Object message) {
		TokenMap token = new TokenMap(ChannelConstants.DATA);
		token.setString(ChannelConstants.DATA, message instanceof String ? (String) message : JSONUtils.serializeJSON(message));
		token.setString("ns", NS_CHANNELS);
		return token;
	}

	private static boolean isClusterInitialized() {
		return WebSocketClusterManager.getInstance().getLocalPeerInfo() != null;
	}

	/** The web root of the connection and the base template path of the call the thread serves. */
	public static class WebSocketContext {
		private String webRootPath;
		private String baseTemplatePath;

		public String getWebRootPath() {
			return webRootPath;
		}

		public void setWebRootPath(String p) {
			webRootPath = p;
		}

		public String getBaseTemplatePath() {
			return baseTemplatePath;
		}

		public void setBaseTemplatePath(String p) {
			baseTemplatePath = p;
		}
	}

	public static class ChannelNotFoundException extends ApplicationException {
		public ChannelNotFoundException(String channelId) {
			super("Channel '" + channelId + "' doesn't exist or is not running.");
		}
	}

	public static class ChannelNotFoundForPublishException extends ApplicationException {
		public ChannelNotFoundForPublishException(String channelId) {
			super("Channel '" + channelId + "' doesn't exist or is not running.");
		}
	}
}
