/* Stand-in for the host's error for RMI that is needed but closed. */
package coldfusion.runtime;

public class RMIInitializationException extends ApplicationException {
	public RMIInitializationException(String message) {
		super(message);
	}
}
