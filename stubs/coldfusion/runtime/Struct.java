/* Stand-in for the host's struct: a map whose keys ignore case. */
package coldfusion.runtime;

import java.util.TreeMap;

public class Struct extends TreeMap<String, Object> {
	public Struct() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
