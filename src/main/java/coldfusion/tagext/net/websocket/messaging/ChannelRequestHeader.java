package coldfusion.tagext.net.websocket.messaging;

import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;

import java.util.Map;

import org.apache.commons.jexl3.JexlExpression;

/**
 * A client's request info for one channel: the custom option struct (channelname and the
 * customOptions), and the compiled selector with its property resolver when a selector was given.
 */
public class ChannelRequestHeader {
	private Struct customOptionMap;
	private JexlExpression selectorExpression;
	private ChannelscopePropertyResolver propertyResolver;

	public void setCustomOptionMap(Struct s) {
		customOptionMap = s;
	}

	public Struct getCustomOptionMap() {
		return customOptionMap;
	}

	public void setSelectorExpression(JexlExpression e) {
		selectorExpression = e;
	}

	public void setPropertyResolver(ChannelscopePropertyResolver r) {
		propertyResolver = r;
	}

	/**
	 * True when there is no selector, or when the selector holds for the given info struct. A
	 * selector that fails to evaluate does not hold.
	 */
	public synchronized boolean matches(Map info) {
		if (selectorExpression == null)
			return true;
		propertyResolver.setScope(info);
		try {
			return Cast._boolean(selectorExpression.evaluate(propertyResolver), false);
		} catch (RuntimeException e) {
			return false;
		}
	}
}
