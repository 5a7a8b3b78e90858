package coldfusion.tagext.net.websocket.messaging;

import java.util.List;

/** SKELETON (issue 7). */
public class Subscriber {
	public List<String> getChannels() { throw new UnsupportedOperationException("TODO"); }
	public void addChannel(String c) { throw new UnsupportedOperationException("TODO"); }
	public void removeChannel(String c) { throw new UnsupportedOperationException("TODO"); }
}
