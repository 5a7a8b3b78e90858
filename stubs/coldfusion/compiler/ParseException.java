/* Stand-in for the host's expression parse error. */
package coldfusion.compiler;

public class ParseException extends Exception {
	public ParseException(String message) {
		super(message);
	}
}
