/* Stand-in for the host's array functions. */
package coldfusion.runtime;

import java.util.Collection;
import java.util.stream.Collectors;

public class ArrayUtil {
	public static String ArrayToList(Collection values, String delimiter) {
		return ((Collection<?>) values).stream().map(String::valueOf).collect(Collectors.joining(delimiter));
	}
}
