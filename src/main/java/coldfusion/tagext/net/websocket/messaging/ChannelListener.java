package coldfusion.tagext.net.websocket.messaging;

import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;

/** SKELETON (issue 7). */
public class ChannelListener {
	public boolean checkSubscribePermission(AbstractClientConnection c, ChannelRequestHeader h) { throw new UnsupportedOperationException("TODO"); }
	public boolean checkPublishPermission(AbstractClientConnection c, ChannelRequestHeader h) { throw new UnsupportedOperationException("TODO"); }
}
