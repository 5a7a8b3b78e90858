package coldfusion.tagext.net.websocket.messaging;

import coldfusion.runtime.TemplateProxy;

import jakarta.servlet.ServletContext;

import java.util.Map;

/** SKELETON (issue 7). */
public class ChannelManager {
	public static ChannelManager getInstance(String app) { throw new UnsupportedOperationException("TODO"); }
	public static Map getAppNameVsChannelManagerMap() { throw new UnsupportedOperationException("TODO"); }
	public static void clearApplicationData(String app) { throw new UnsupportedOperationException("TODO"); }
	public void initializeChannel(ServletContext ctx, String app, String name, TemplateProxy listener) { throw new UnsupportedOperationException("TODO"); }
	public Channel getChannel(String id) { throw new UnsupportedOperationException("TODO"); }
	public Channel getChannel(String id, boolean create) { throw new UnsupportedOperationException("TODO"); }
	public Channel getChannel(String id, boolean create, boolean dummy) { throw new UnsupportedOperationException("TODO"); }
	public void addSubscriberData(SubscriberData d) { throw new UnsupportedOperationException("TODO"); }
	public SubscriberData getSubscriberData(String connectionId) { throw new UnsupportedOperationException("TODO"); }
	public Subscriber getSubscriber(String connectionId) { throw new UnsupportedOperationException("TODO"); }
	public void removeSubscriber(Subscriber s) { throw new UnsupportedOperationException("TODO"); }
	public void addWebRootPathEntry(String maskedKey, String webRoot) { throw new UnsupportedOperationException("TODO"); }
	public String getWebRootPath(String maskedKey) { throw new UnsupportedOperationException("TODO"); }
	public void clearWebRootPathEntry(String maskedKey) { throw new UnsupportedOperationException("TODO"); }
	public void addCFAuthKeyEntry(String maskedKey, String cfAuthKey) { throw new UnsupportedOperationException("TODO"); }
	public String getCFAuthKey(String maskedKey) { throw new UnsupportedOperationException("TODO"); }
	public void clearCFAuthKeyEntry(String maskedKey) { throw new UnsupportedOperationException("TODO"); }
}
