package coldfusion.tagext.net.websocket.messaging;

import coldfusion.runtime.Struct;

import org.apache.commons.jexl3.JexlExpression;

/** SKELETON (issue 7). */
public class ChannelRequestHeader {
	public void setCustomOptionMap(Struct s) { throw new UnsupportedOperationException("TODO"); }
	public Struct getCustomOptionMap() { throw new UnsupportedOperationException("TODO"); }
	public void setSelectorExpression(JexlExpression e) { throw new UnsupportedOperationException("TODO"); }
	public void setPropertyResolver(ChannelscopePropertyResolver r) { throw new UnsupportedOperationException("TODO"); }
}
