package coldfusion.tagext.net.websocket.messaging;

import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.TokenMap;

/** SKELETON (issue 7). */
public class SubscriberData {
	public SubscriberData(AbstractClientConnection c, TokenMap t) { throw new UnsupportedOperationException("TODO"); }
	public SubscriberData(AbstractClientConnection c, TokenMap t, boolean withoutSelectors) { throw new UnsupportedOperationException("TODO"); }
	public void parseSubscriberRequestInfo(TokenMap t) { throw new UnsupportedOperationException("TODO"); }
	public void parseSubscriberRequestInfoSafe(TokenMap t) { throw new UnsupportedOperationException("TODO"); }
	public void compileSelectorsForChannel(TokenMap t, String channel) { throw new UnsupportedOperationException("TODO"); }
	public ChannelRequestHeader getWSRequestInfo(String channel) { throw new UnsupportedOperationException("TODO"); }
	public void removeWSRequestInfo(String channel) { throw new UnsupportedOperationException("TODO"); }
	public Subscriber getSubscriber() { throw new UnsupportedOperationException("TODO"); }
}
