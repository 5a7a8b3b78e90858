package coldfusion.tagext.net.websocket.server.netty;

import coldfusion.server.ServiceFactory;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;

/**
 * Sets up the pipeline of each accepted WebSocket channel, plain or SSL.
 */
public class WSNettyPipelineFactory extends ChannelInitializer<SocketChannel> {

	private static final int MAX_HANDSHAKE_SIZE = 65536;

	private final boolean isSSL;

	/**
	 * Netty lets frames through up to four times the configured limit (a character takes up to
	 * three bytes), so WSTaskProcessor's own check answers oversized data with error 4001.
	 */
	private final int maxFramePayload;

	public WSNettyPipelineFactory(boolean isSSL) {
		this.isSSL = isSSL;
		maxFramePayload = (int) Math.min(Integer.MAX_VALUE, 4L * 1024 * ServiceFactory.getWebsocketService().getMaxFrameSize());
	}

	protected void initChannel(SocketChannel ch) {
		ChannelPipeline pipeline = ch.pipeline();
		if (isSSL) {
			SSLEngine engine = WebSocketSSLEngine.getContext().createSSLEngine();
			engine.setUseClientMode(false);
			pipeline.addLast("ssl", new SslHandler(engine));
		}
		pipeline.addLast("http-codec", new HttpServerCodec());
		pipeline.addLast("aggregator", new HttpObjectAggregator(MAX_HANDSHAKE_SIZE));
		// Keeps per-connection state: one per channel.
		pipeline.addLast("connection", new WebSocketClientConnectionInitializer());
		pipeline.addLast("websocket", new WebSocketServerProtocolHandler(WebSocketServerProtocolConfig.newBuilder()
				.websocketPath("/").checkStartsWith(true).maxFramePayloadLength(maxFramePayload).build()));
		// A message sent as a text frame and continuation frames reaches the handler whole.
		pipeline.addLast("fragments", new WebSocketFrameAggregator(maxFramePayload));
		pipeline.addLast("frames", new WebSocketFrameHandler());
	}
}
