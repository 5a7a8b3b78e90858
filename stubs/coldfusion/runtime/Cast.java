/* Stand-in for the host's value conversions. */
package coldfusion.runtime;

public class Cast {
	/** Booleans, numbers (non-zero is true) and the strings true/false/yes/no; anything else gives dflt. */
	public static boolean _boolean(Object value, boolean dflt) {
		if (value instanceof Boolean) return (Boolean) value;
		if (value instanceof Number) return ((Number) value).doubleValue() != 0;
		if (value != null) {
			String s = value.toString().trim();
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) return true;
			if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) return false;
		}
		return dflt;
	}
}
