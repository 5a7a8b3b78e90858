package coldfusion.tagext.net.websocket.messaging;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.TemplateProxy;

import jakarta.servlet.ServletContext;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An application's running channels (by lowercase id), its subscribers (by connection id) and the
 * one-shot entries that the page tag registers under a masked key.
 */
public class ChannelManager {
	private static final Map<String, ChannelManager> appNameVsChannelManager = new ConcurrentHashMap<String, ChannelManager>();

	private final Map<String, Channel> channels = new ConcurrentHashMap<String, Channel>();
	private final Map<String, SubscriberData> subscriberData = new ConcurrentHashMap<String, SubscriberData>();
	private final Map<String, String> webRootPaths = new ConcurrentHashMap<String, String>();
	private final Map<String, String> cfAuthKeys = new ConcurrentHashMap<String, String>();

	/** The application's manager, made on demand; names compare as given. */
	public static ChannelManager getInstance(String app) {
		return appNameVsChannelManager.computeIfAbsent(app, k -> new ChannelManager());
	}

	public static Map getAppNameVsChannelManagerMap() {
		return appNameVsChannelManager;
	}

	/** Drops the application's channels and subscribers. */
	public static void clearApplicationData(String app) {
		ChannelManager manager = appNameVsChannelManager.get(app);
		if (manager != null) {
			manager.channels.clear();
			manager.subscriberData.clear();
		}
	}

	/**
	 * Registers a running channel whose listener calls the listener component's functions. Called
	 * while the service registers the application's channels, with the application's path as the
	 * current page path.
	 */
	public void initializeChannel(ServletContext ctx, String app, String name, TemplateProxy listener) {
		ChannelListener channelListener = new ChannelListener(app, listener, FusionContext.getCurrent().getPagePath());
		channels.put(name.toLowerCase(), new Channel(name, ctx, channelListener, this));
	}

	/** The running channel, or null. */
	public Channel getChannel(String id) {
		return channels.get(id.toLowerCase());
	}

	/** With create, a subchannel of a registered channel is created on demand, sharing its listener. */
	public Channel getChannel(String id, boolean create) {
		return getChannel(id, create, false);
	}

	/**
	 * With dummy, a subchannel of a registered channel that is not yet created is answered with a
	 * stand-in channel that is not registered. Null when no channel is registered at the root.
	 */
	public Channel getChannel(String id, boolean create, boolean dummy) {
		Channel channel = getChannel(id);
		int dot = id.lastIndexOf('.');
		if (channel != null || !(create || dummy) || dot <= 0)
			return channel;
		Channel parent = getChannel(id.substring(0, dot), create, dummy);
		if (parent == null)
			return null;
		channel = new Channel(id, parent.getServletContext(), parent.getChannelListener(), this);
		if (!create)
			return channel;
		Channel existing = channels.putIfAbsent(id.toLowerCase(), channel);
		return existing != null ? existing : channel;
	}

	/** The running channels. */
	public Collection<Channel> getChannels() {
		return channels.values();
	}

	public void addSubscriberData(SubscriberData d) {
		subscriberData.put(d.getSubscriber().getConnectionId(), d);
	}

	public SubscriberData getSubscriberData(String connectionId) {
		return subscriberData.get(connectionId);
	}

	public Subscriber getSubscriber(String connectionId) {
		SubscriberData d = subscriberData.get(connectionId);
		return d == null ? null : d.getSubscriber();
	}

	/** Drops the subscriber's record; its channel list stays as it is. */
	public void removeSubscriber(Subscriber s) {
		subscriberData.remove(s.getConnectionId());
	}

	public void addWebRootPathEntry(String maskedKey, String webRoot) {
		webRootPaths.put(maskedKey, webRoot);
	}

	public String getWebRootPath(String maskedKey) {
		return webRootPaths.get(maskedKey);
	}

	public void clearWebRootPathEntry(String maskedKey) {
		webRootPaths.remove(maskedKey);
	}

	public void addCFAuthKeyEntry(String maskedKey, String cfAuthKey) {
		cfAuthKeys.put(maskedKey, cfAuthKey);
	}

	public String getCFAuthKey(String maskedKey) {
		return cfAuthKeys.get(maskedKey);
	}

	public void clearCFAuthKeyEntry(String maskedKey) {
		cfAuthKeys.remove(maskedKey);
	}
}
