package coldfusion.tagext.net.websocket.server.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request or response token: a map of keys, with the token type under "type" and the message
 * under "msg".
 */
public class TokenMap {

	private final Map<String, Object> map;

	public TokenMap() {
		this(new LinkedHashMap<String, Object>());
	}

	public TokenMap(String type) {
		this();
		setType(type);
	}

	public TokenMap(Map<String, Object> map) {
		this.map = map;
	}

	public String getType() {
		return getString("type");
	}

	public void setType(String type) {
		map.put("type", type);
	}

	/** A value of another type is given as its text. */
	public String getString(String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	public String getString(String key, String defaultValue) {
		String value = getString(key);
		return value == null ? defaultValue : value;
	}

	public void setString(String key, String value) {
		map.put(key, value);
	}

	public int getInteger(String key, int defaultValue) {
		Object value = map.get(key);
		return value instanceof Number ? ((Number) value).intValue() : defaultValue;
	}

	public void setInteger(String key, int value) {
		map.put(key, value);
	}

	public Object get(String key) {
		return map.get(key);
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public void setMessage(String message) {
		map.put("msg", message);
	}

	public void removeMessage() {
		map.remove("msg");
	}

	public Map<String, Object> getMap() {
		return map;
	}
}
