/* Stand-in for the host's base channel listener component: allows everything and passes messages through. */
package CFIDE.websocket;

import java.util.Map;

public class ChannelListener {
	public boolean allowSubscribe(Map subscriberInfo) {
		return true;
	}

	public boolean allowPublish(Map publisherInfo) {
		return true;
	}

	public Object beforePublish(Object message, Map publisherInfo) {
		return message;
	}

	public boolean canSendMessage(Object message, Map subscriberInfo, Map publisherInfo) {
		return true;
	}

	public Object beforeSendMessage(Object message, Map subscriberInfo) {
		return message;
	}

	public void afterUnsubscribe(Map subscriberInfo) {
	}
}
