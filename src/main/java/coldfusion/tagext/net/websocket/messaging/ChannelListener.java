/*
 * Each wrapper builds the arguments for one listener function and sends them through call, which
 * hands over the shared lock so calls run one at a time. Channel drives the package-private hooks
 * on every broadcast: beforePublish runs once, then canSendMessage and beforeSendMessage run for
 * each recipient. afterUnsubscribe runs when a subscriber leaves a channel.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.util.RB;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A channel's listener component: calls its functions through ChannelUtil.callCFCFunction, one
 * call at a time. A failing function raises ChannelException.
 */
public class ChannelListener {
	private final String appName;
	private final TemplateProxy proxy;
	private final String cfcPath;
	/**
	 * ChannelManager gives subchannels their parent's listener, so this one lock serialises calls
	 * for the whole channel tree.
	 */
	private final Lock lock = new ReentrantLock();

	public ChannelListener(String appName, TemplateProxy proxy, String cfcPath) {
		this.appName = appName;
		this.proxy = proxy;
		this.cfcPath = cfcPath;
	}

	/** The info struct handed to listener functions: the header's custom options plus "connectioninfo". */
	public static Struct getInfo(AbstractClientConnection c, ChannelRequestHeader h) {
		Struct info = new Struct();
		// Custom options go in first, so a custom "connectioninfo" entry is replaced whenever a
		// connection is present.
		if (h != null && h.getCustomOptionMap() != null)
			info.putAll(h.getCustomOptionMap());
		// A server-side publish has no connection, so its info holds only the header's options.
		if (c != null)
			info.put(ChannelConstants.CONNECTIONINFO, c.getConnectionInfo());
		return info;
	}

	public boolean checkSubscribePermission(AbstractClientConnection c, ChannelRequestHeader h) {
		// The function's result is cast with Cast._boolean, given false as its default.
		return Cast._boolean(call(ChannelConstants.ALLOWSUBSCRIBE_METHOD, getInfo(c, h)), false);
	}

	public boolean checkPublishPermission(AbstractClientConnection c, ChannelRequestHeader h) {
		return Cast._boolean(call(ChannelConstants.ALLOWPUBLISH_METHOD, getInfo(c, h)), false);
	}

	Object beforePublish(Object message, Struct publisherInfo) {
		return call(ChannelConstants.BEFOREPUBLISH_METHOD, message, publisherInfo);
	}

	boolean canSendMessage(Object message, Struct subscriberInfo, Struct publisherInfo) {
		return Cast._boolean(call(ChannelConstants.CANSENDMESSAGE_METHOD, message, subscriberInfo, publisherInfo), false);
	}

	Object beforeSendMessage(Object message, Struct subscriberInfo) {
		return call(ChannelConstants.BEFORESENDMESSAGE_METHOD, message, subscriberInfo);
	}

	void afterUnsubscribe(Struct subscriberInfo) {
		call(ChannelConstants.AFTERUNSUBSCRIBE_METHOD, subscriberInfo);
	}

	/** A context made for the call is dropped afterwards; a caller's own context stays current. */
	private Object call(String method, Object... args) {
		// The context is captured before the call so that finally can tell whether this thread had
		// no context beforehand.
		FusionContext oldContext = FusionContext.getCurrent();
		try {
			return ChannelUtil.callCFCFunction(appName, proxy, method, cfcPath, args, lock);
		} catch (Throwable e) {
			throw new ChannelException(RB.getString(ChannelListener.class, "CFCInvocationError", method,
					proxy.getMetadata().get("name")), e);
		} finally {
			// The context is cleared only when there was none before, so a context set up by the
			// call does not linger on pooled threads.
			if (oldContext == null)
				FusionContext.setCurrent(null);
		}
	}
}
