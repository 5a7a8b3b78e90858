/*
 * Handles WebSocket frames after the handshake. Text frames are logged and their text is handed to
 * the task processor, together with the registered connection found by an id derived from the peer
 * address. Any other frame type is logged and rejected with an exception.
 */
package coldfusion.tagext.net.websocket.server.netty;

import coldfusion.log.CFLogs;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;
import coldfusion.util.RB;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.net.InetSocketAddress;

public class WebSocketFrameHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
        if (frame instanceof TextWebSocketFrame) {
        	
           		        	 
    		CFLogs.WEBSOCKET_LOG.info(RB.getString(WebSocketFrameHandler.class,"WEBSOCKET_FRAME_RECEIVED"));
    		WSTaskProcessor.getTaskProcessor().processWebSocketRequest(ClientConnectionManager.getClientConnection(getClientConnectionId(ctx)),((TextWebSocketFrame) frame).text());
        	
            return;
        }

        String msg = RB.getString(WebSocketFrameHandler.class,"UNSUPPORTED_FRAMETYPE", frame.getClass().getName());
        CFLogs.WEBSOCKET_LOG.info(msg);
        throw new UnsupportedOperationException(msg);
    }

    /**
     * Rebuilds the id from the peer's host name followed by its port number, hashes that string
     * and prints the hash in decimal without a minus sign, so a hash of -1234 gives the id "1234"
     * and a hash of 1234 gives the same id.
     */
    private String getClientConnectionId(ChannelHandlerContext ctx) {
        InetSocketAddress address = (InetSocketAddress) ctx.channel()
                .remoteAddress();
        String connectionId = address.getHostName() + address.getPort() + "";
        connectionId = connectionId.hashCode() + "";
        if (connectionId.charAt(0) == '-')
            connectionId = connectionId.substring(1);
        return connectionId;
    }
}
