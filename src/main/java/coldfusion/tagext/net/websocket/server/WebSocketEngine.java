/*
 * Starts and stops the WebSocket listeners. When the service enables a proxy, start launches a
 * proxy server on the service port and does nothing else. Otherwise it binds a Netty server for
 * the plain port, the SSL port or both, and the two share one pair of event loop groups kept in
 * fields. Binding is asynchronous, so isRunning becomes true only from a bind listener once a port
 * is actually bound. stop undoes what start may have set up: it shuts the proxy, closes each bound
 * channel, shuts down the shared groups and, for an enterprise cluster, has the cluster manager
 * deregister this node from its peers.
 */
package coldfusion.tagext.net.websocket.server;

import coldfusion.log.CFLogs;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.server.cluster.WebSocketClusterManager;
import coldfusion.tagext.net.websocket.server.netty.WSNettyPipelineFactory;
import coldfusion.tagext.net.websocket.server.proxy.WSProxyServer;
import coldfusion.util.RB;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelException;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.concurrent.Executors;

public class WebSocketEngine {

    /**
     * Written by start, by the bind listeners on Netty threads and by stop; true once the proxy
     * starts or any one listener binds.
     */
    private boolean isRunning;
    /**
     * Bind futures of the two listeners, null when that listener was never started; stop closes
     * their channels through them.
     */
    private ChannelFuture serverSocketChannelFuture;
    private ChannelFuture serverSecureSocketChannelFuture;
    /**
     * Shared by both listeners: made by the first createSocketConnection call, reused by the
     * second, and set back to null by releaseResources.
     */
    private EventLoopGroup parentGroup;
    private EventLoopGroup childGroup;
    private WebSocketService webSocketService;
    private WSProxyServer proxyServer;

    public void start(final WebSocketService webSocketService) {

        this.webSocketService = webSocketService;

        // With the proxy on, no Netty listener is bound and isRunning is set at once, without
        // waiting on the proxy.
        if (webSocketService.isProxyEnabled()) {
            proxyServer = new WSProxyServer(webSocketService.getPort());
            proxyServer.start();
            CFLogs.SERVER_LOG.info(RB.getString(WebSocketEngine.class, "PROXY_SERVER_PORT", webSocketService.getPort()));
            isRunning = true;
            return;
        }

        // Start Service for non-secure port
        if (webSocketService.isNormalPortListenerEnabled() && webSocketService.getPort() != 0) {
            serverSocketChannelFuture = createSocketConnection(serverSocketChannelFuture, webSocketService.getPort(), false);
        }

        // Start Service for secured port if SSL enabled
        if (webSocketService.isSSLEnabled() && webSocketService.getSSLPort() != 0) {
            serverSecureSocketChannelFuture = createSocketConnection(serverSecureSocketChannelFuture, webSocketService.getSSLPort(), true);
        }
    }

    public void stop() {
        isRunning = false;

        // The null check on webSocketService makes a stop before any start skip this step.
        if (Objects.nonNull(webSocketService) && webSocketService.isProxyEnabled() && Objects.nonNull(proxyServer)) {
            proxyServer.shutdown();
        }

        if (Objects.nonNull(serverSocketChannelFuture)) {
            // CLOSE closes the future's channel once the bind completes, so this also works while
            // a bind is still pending.
            serverSocketChannelFuture.addListener(ChannelFutureListener.CLOSE);
        }

        if (Objects.nonNull(serverSecureSocketChannelFuture)) {
            serverSecureSocketChannelFuture.addListener(ChannelFutureListener.CLOSE);
        }

        releaseResources();

        // Stop cluster and deregister the current peer from the other nodes
        if (Objects.nonNull(webSocketService) && webSocketService.isEnterpriseClusterEnabled()) {
            WebSocketClusterManager clusterManager = WebSocketClusterManager.getInstance();
            clusterManager.stopCluster();
        }

    }

    public boolean isRunning() {
        return isRunning;
    }

    private void releaseResources() {
        if (Objects.nonNull(parentGroup)) {
            parentGroup.shutdownGracefully();
        }
        if (Objects.nonNull(childGroup)) {
            childGroup.shutdownGracefully();
        }
        // A later start makes new groups.
        parentGroup = null;
        childGroup = null;
    }

    private ChannelFuture createSocketConnection(ChannelFuture channelFuture, final int port, boolean isSSL) {
        // A thread count of 0 lets Netty pick its default; each group runs on its own cached
        // thread pool.
        parentGroup = (Objects.isNull(parentGroup)) ? new NioEventLoopGroup(0, Executors.newCachedThreadPool()) : parentGroup;
        childGroup = (Objects.isNull(childGroup)) ? new NioEventLoopGroup(0, Executors.newCachedThreadPool()) : childGroup;

        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(parentGroup, childGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new WSNettyPipelineFactory(isSSL));

        try {
            // Bind and start to accept incoming connections.
            channelFuture = bootstrap.bind(new InetSocketAddress(port));
            channelFuture.addListener((ChannelFuture bindFuture) -> {
                if (bindFuture.isSuccess()) {
                    // The service timeout is in seconds, so 30 becomes 30000 milliseconds.
                    bindFuture.channel().config().setConnectTimeoutMillis(webSocketService.getSocketTimeOut() * 1000);
                    CFLogs.SERVER_LOG.info("WebSocket " + (isSSL ? "Secure (SSL)" : "") + " Server listens on port: " + port);
                    isRunning = true;
                } else {
                    // The groups and isRunning are shared with the other listener, which may be
                    // bound: they are left to it, and stop releases the groups.
                    CFLogs.SERVER_LOG.error(bindFuture.cause()); //log error
                }
            });
        } catch (ChannelException ex) {
            // Only a bind failure gets the port message; any other ChannelException is not logged,
            // and in both cases the shared groups are shut down.
            if (ex.getCause() instanceof BindException) {
                CFLogs.SERVER_LOG.error(RB.getString(WebSocketEngine.class, "PORT_BIND_EXCEPTION", port));
            }
            releaseResources();
        }
        // If bind threw, this is the future that was passed in, not a new one.
        return channelFuture;
    }

}
