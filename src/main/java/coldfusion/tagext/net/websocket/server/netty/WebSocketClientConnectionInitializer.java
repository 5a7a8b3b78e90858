/*
 * Sits in a Netty pipeline and ties each channel to a ClientConnection. The first full HTTP
 * request, the WebSocket handshake, creates and registers the connection before the request is
 * passed on. When the channel goes inactive, the task processor is told and the connection is
 * unregistered. The connection lives in an instance field, so each channel needs its own handler
 * instance. Errors close the channel, which in turn leads to the inactive cleanup.
 */
package coldfusion.tagext.net.websocket.server.netty;

import coldfusion.log.CFLogs;
import coldfusion.tagext.net.websocket.server.core.ClientConnection;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;
import coldfusion.util.RB;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpRequest;

public class WebSocketClientConnectionInitializer extends
		ChannelInboundHandlerAdapter {

	private ClientConnection clientConnection;

	private void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
		initClientConnection(ctx, req);

		CFLogs.WEBSOCKET_LOG.info(RB
				.getString(WebSocketClientConnectionInitializer.class,
						"HANDSHAKE_INITIATED"));

		// Forwarding the request lets later handlers, such as the handshake, still see it; without
		// this call it would stop here.
		ctx.fireChannelRead(req);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg)
			throws Exception {
		if (msg instanceof FullHttpRequest) {
			channelRead0(ctx, (FullHttpRequest) msg);
		} else {
			// Other messages, such as frames after the upgrade, pass through unchanged.
			super.channelRead(ctx, msg);
		}
	}

	public void channelInactive(ChannelHandlerContext ctx) {
		closeClientConnection();

		CFLogs.WEBSOCKET_LOG.info(RB
				.getString(WebSocketClientConnectionInitializer.class,
						"CONNECTION_CLOSED"));

		ctx.fireChannelInactive();
	}

	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.close();

		CFLogs.WEBSOCKET_LOG.info(RB
				.getString(WebSocketClientConnectionInitializer.class,
						"EXCEPTION_CLOSED_CONNECTION",
						cause.getLocalizedMessage()));
	}

	private void initClientConnection(ChannelHandlerContext ctx,
			FullHttpRequest request) {

		clientConnection = new ClientConnection(ctx, request.headers());
		ClientConnectionManager.addClientConnection(clientConnection);
	}

	private void closeClientConnection() {

		// Null when the channel closed before any full HTTP request arrived, so there is nothing
		// to clean up.
		if (clientConnection == null) {
			return;
		}

		WSTaskProcessor.getTaskProcessor()
				.connectionClosed(clientConnection);
		ClientConnectionManager.removeClientConnection(clientConnection.getConnectionId());
	}
}
