/*
 * A cluster call travels as one serializable value. The constructor fixes the type code,
 * application and channel, and the setters add the message text and filter criteria used for a
 * publish.
 */
package coldfusion.tagext.net.websocket.server.cluster;

import java.util.Map;

/** A call sent to a remote node's {@link WebSocketRemoteService#invoke}: the method type and its arguments. */
public class MethodInvocationData implements java.io.Serializable {
	/**
	 * The UID is fixed so that nodes running this same class can deserialize each other's calls.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Sender and receiver must agree on these four codes. getMethodName turns them into text for
	 * logging.
	 */
	public static final int PUBLISH_MESSAGE = 1;
	public static final int GET_ALL_CLIENTS = 2;
	public static final int GET_ALL_CHANNELS = 3;
	public static final int GET_SUBSCRIBER_COUNT = 4;

	private int methodType;
	private String appName;
	private String channelName;
	private String messageToPublish;
	/**
	 * Java serialization fails with NotSerializableException unless this map and its contents are
	 * serializable.
	 */
	private Map filterCriteria;

	public MethodInvocationData(int type, String app, String channel) {
		methodType = type;
		appName = app;
		channelName = channel;
	}

	public int getMethodType() {
		return methodType;
	}

	public String getAppName() {
		return appName;
	}

	public String getChannelName() {
		return channelName;
	}

	public String getMessageToPublish() {
		return messageToPublish;
	}

	public void setMessageToPublish(String m) {
		messageToPublish = m;
	}

	public Map getFilterCriteria() {
		return filterCriteria;
	}

	public void setFilterCriteria(Map m) {
		filterCriteria = m;
	}

	/** The name of the method of data's type, for log messages. */
	public static String getMethodName(MethodInvocationData d) {
		switch (d.getMethodType()) {
		case PUBLISH_MESSAGE:
			return "publishMessage";
		case GET_ALL_CLIENTS:
			return "getAllClients";
		case GET_ALL_CHANNELS:
			return "getAllChannels";
		case GET_SUBSCRIBER_COUNT:
			return "getSubscriberCount";
		default:
			// An unrecognised code, for example 7, yields "unknown method 7" rather than throwing.
			return "unknown method " + d.getMethodType();
		}
	}
}
