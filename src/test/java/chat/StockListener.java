/*
 * A test channel listener whose hooks receive the subscriber's or publisher's info map.
 */
package chat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Refuses subscribers without a "trader" option, keeps messages from trader "quiet", records unsubscribes. */
public class StockListener extends CFIDE.websocket.ChannelListener {
	/**
	 * CopyOnWriteArrayList lets listener threads add entries while a test thread reads the list.
	 */
	public static final List<Map> unsubscribed = new CopyOnWriteArrayList<>();

	public boolean allowSubscribe(Map info) {
		return info.containsKey("trader");
	}

	public boolean allowPublish(Map info) {
		// A "boom" key makes the hook throw instead of answering.
		if (info.containsKey("boom")) throw new IllegalStateException("boom");
		return true;
	}

	public boolean canSendMessage(Object message, Map subscriberInfo, Map publisherInfo) {
		// Only the subscriber's own "trader" option decides this; the message and publisher are
		// not looked at.
		return !"quiet".equals(subscriberInfo.get("trader"));
	}

	public void afterUnsubscribe(Map info) {
		unsubscribed.add(info);
	}
}
