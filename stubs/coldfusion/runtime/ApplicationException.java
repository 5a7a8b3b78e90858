/* Stand-in for the host's unchecked application exception. */
package coldfusion.runtime;

public class ApplicationException extends RuntimeException {
	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
