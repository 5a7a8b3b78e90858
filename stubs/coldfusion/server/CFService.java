/* Stand-in for the host's service registry: finds files in the host's configuration directory. */
package coldfusion.server;

import java.io.File;

public class CFService {
	/** The configuration directory is named by the system property coldfusion.config.dir. */
	public static File getFile(String name) {
		return new File(System.getProperty("coldfusion.config.dir", "."), name);
	}
}
