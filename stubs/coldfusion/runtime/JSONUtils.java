/* Stand-in for the host's JSON functions, handing on to Jackson. */
package coldfusion.runtime;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {
	private static final ObjectMapper mapper = new ObjectMapper();

	public static String serializeJSON(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new ApplicationException(e);
		}
	}

	/** Objects become maps and arrays lists. */
	public static Object deserializeJSON(String json) {
		try {
			return mapper.readValue(json, Object.class);
		} catch (JsonProcessingException e) {
			throw new ApplicationException(e);
		}
	}
}
