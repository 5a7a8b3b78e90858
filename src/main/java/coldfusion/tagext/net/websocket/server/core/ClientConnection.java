/*
 * Wraps one Netty WebSocket channel as a client connection. The constructor records the request
 * headers and the connect time, derives an id from the peer address, then fills in connection
 * info, and writeData sends text frames while the channel is active.
 */
package coldfusion.tagext.net.websocket.server.core;

import coldfusion.runtime.OleDateTime;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.net.InetSocketAddress;

public class ClientConnection extends AbstractClientConnection {
    private final ChannelHandlerContext channelHandlerContext;

    public ClientConnection(ChannelHandlerContext cxt, HttpHeaders requestHeaders) {
	super();
	channelHandlerContext = cxt;
	this.requestHeaders = requestHeaders;
	connectionTime = new OleDateTime(System.currentTimeMillis());
	setConnectionId(cxt);
	populateConnectionInfo();
    }

    public void writeData(Object aDataPacket) {
	// Writes to an inactive channel are dropped silently rather than raising an error.
	if (channelHandlerContext.channel().isActive()) {
	    channelHandlerContext.channel().writeAndFlush(new TextWebSocketFrame(aDataPacket.toString()));
	}
    }

    public Object writeDataAsync(Object aDataPacket) {
	if (channelHandlerContext.channel().isActive()) {
	}
	return null;
    }

    public void setConnectionId(Object aId) {
	ChannelHandlerContext cxt = (ChannelHandlerContext) aId;
	InetSocketAddress remoteAddress = (InetSocketAddress) cxt.channel().remoteAddress();
	// Host name and port are joined, hashed and the sign removed, so a hash of -123 becomes "123"
	// and every id is a string of digits.
	connectionId = remoteAddress.getHostName() + remoteAddress.getPort() + "";
	connectionId = connectionId.hashCode() + "";
	if (connectionId.charAt(0) == '-') {
	    connectionId = connectionId.substring(1);
	}
    }
}
