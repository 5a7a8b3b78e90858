package coldfusion.tagext.net.websocket.messaging;

import coldfusion.runtime.Struct;

import java.util.Map;

import org.apache.commons.jexl3.JexlContext;

/** Resolves the names of a selector from a struct, ignoring case. */
public class ChannelscopePropertyResolver implements JexlContext {
	private Struct scope = new Struct();

	/** The values the next evaluation reads: a copy of the given map. */
	public void setScope(Map values) {
		scope = new Struct();
		if (values != null)
			scope.putAll(values);
	}

	public Object get(String name) {
		return scope.get(name);
	}

	public void set(String name, Object value) {
		scope.put(name, value);
	}

	public boolean has(String name) {
		return scope.containsKey(name);
	}
}
