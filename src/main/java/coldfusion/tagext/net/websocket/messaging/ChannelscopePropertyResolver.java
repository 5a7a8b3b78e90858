package coldfusion.tagext.net.websocket.messaging;

import org.apache.commons.jexl3.JexlContext;

/** SKELETON (issue 7). */
public class ChannelscopePropertyResolver implements JexlContext {
	public Object get(String name) { throw new UnsupportedOperationException("TODO"); }
	public void set(String name, Object value) { throw new UnsupportedOperationException("TODO"); }
	public boolean has(String name) { throw new UnsupportedOperationException("TODO"); }
}
