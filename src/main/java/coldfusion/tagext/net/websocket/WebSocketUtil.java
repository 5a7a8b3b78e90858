package coldfusion.tagext.net.websocket;

import coldfusion.runtime.ApplicationException;

import java.util.List;
import java.util.Map;

/** SKELETON: server-side API (issue 4). */
public class WebSocketUtil {
	public static void sendMessage(String clientId, Object message) { throw new UnsupportedOperationException("TODO"); }
	public static void publishMessage(String appName, String channel, Object message) { throw new UnsupportedOperationException("TODO"); }
	public static void publishMessage(String appName, String channel, Object message, Map filterCriteria) { throw new UnsupportedOperationException("TODO"); }
	public static void publishMessage(String appName, String channel, Object message, Map filterCriteria, boolean isClustered) { throw new UnsupportedOperationException("TODO"); }
	public static void publishMessage_Remote(String appName, String channel, String message, Map filterCriteria, boolean isClustered) { throw new UnsupportedOperationException("TODO"); }
	public static List getAllChannels(String appName) { throw new UnsupportedOperationException("TODO"); }
	public static List getAllChannels(String appName, String channelName) { throw new UnsupportedOperationException("TODO"); }
	public static List getAllChannels(String appName, String channelName, boolean clustered) { throw new UnsupportedOperationException("TODO"); }
	public static List getClients(String appName, String channelName) { throw new UnsupportedOperationException("TODO"); }
	public static List getAllClients(String appName, String channelName, boolean clustered) { throw new UnsupportedOperationException("TODO"); }
	public static int getSubscriberCount(String appName, String channelName, boolean clustered) { throw new UnsupportedOperationException("TODO"); }
	public static WebSocketContext createWSThreadContext() { throw new UnsupportedOperationException("TODO"); }
	public static WebSocketContext getWSThreadContext() { throw new UnsupportedOperationException("TODO"); }

	public static class WebSocketContext {
		public String getWebRootPath() { throw new UnsupportedOperationException("TODO"); }
		public void setWebRootPath(String p) { throw new UnsupportedOperationException("TODO"); }
		public String getBaseTemplatePath() { throw new UnsupportedOperationException("TODO"); }
		public void setBaseTemplatePath(String p) { throw new UnsupportedOperationException("TODO"); }
	}

	public static class ChannelNotFoundException extends ApplicationException {
		public ChannelNotFoundException(String channelId) { super(channelId); }
	}

	public static class ChannelNotFoundForPublishException extends ApplicationException {
		public ChannelNotFoundForPublishException(String channelId) { super(channelId); }
	}
}
