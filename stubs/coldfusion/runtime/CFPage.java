/* Stand-in for the host's page base class: only its list function is used. */
package coldfusion.runtime;

import java.util.List;

public class CFPage {
	public static String ArrayToList(List values) {
		return ArrayUtil.ArrayToList(values, ",");
	}
}
