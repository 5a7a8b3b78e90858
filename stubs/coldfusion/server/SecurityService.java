/* Stand-in for the host's security service. */
package coldfusion.server;

public class SecurityService {
	/** The stand-in host runs as its own administrator, so the check passes. */
	public void authenticateAdmin() {
	}
}
