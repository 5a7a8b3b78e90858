package coldfusion.tagext.net.websocket.server.core;

import coldfusion.runtime.JSONUtils;

import java.util.Map;

/**
 * Turns JSON text into tokens and back. Text that is not a JSON object gives a token with no type.
 */
public class JSONTokenizer {

	public static TokenMap jsonStringToToken(String json) {
		try {
			Object value = JSONUtils.deserializeJSON(json);
			if (value instanceof Map) {
				return new TokenMap((Map<String, Object>) value);
			}
		} catch (RuntimeException e) {
			// not JSON: a token with no type
		}
		return new TokenMap();
	}

	public static String tokenToJSON(TokenMap token) {
		return JSONUtils.serializeJSON(token.getMap());
	}
}
