package coldfusion.tagext.net.websocket.server.netty;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

/** SKELETON (issue 3). */
public class WSNettyPipelineFactory extends ChannelInitializer<SocketChannel> {
	public WSNettyPipelineFactory(boolean isSSL) { }
	protected void initChannel(SocketChannel ch) { throw new UnsupportedOperationException("TODO"); }
}
