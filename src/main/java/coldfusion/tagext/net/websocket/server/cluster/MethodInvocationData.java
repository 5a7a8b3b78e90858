package coldfusion.tagext.net.websocket.server.cluster;

import java.util.Map;

/** SKELETON (issue 6). */
public class MethodInvocationData implements java.io.Serializable {
	public static final int PUBLISH_MESSAGE = 1;
	public static final int GET_ALL_CLIENTS = 2;
	public static final int GET_ALL_CHANNELS = 3;
	public static final int GET_SUBSCRIBER_COUNT = 4;
	public MethodInvocationData(int type, String app, String channel) { throw new UnsupportedOperationException("TODO"); }
	public int getMethodType() { throw new UnsupportedOperationException("TODO"); }
	public String getAppName() { throw new UnsupportedOperationException("TODO"); }
	public String getChannelName() { throw new UnsupportedOperationException("TODO"); }
	public String getMessageToPublish() { throw new UnsupportedOperationException("TODO"); }
	public void setMessageToPublish(String m) { throw new UnsupportedOperationException("TODO"); }
	public Map getFilterCriteria() { throw new UnsupportedOperationException("TODO"); }
	public void setFilterCriteria(Map m) { throw new UnsupportedOperationException("TODO"); }
	public static String getMethodName(MethodInvocationData d) { throw new UnsupportedOperationException("TODO"); }
}
