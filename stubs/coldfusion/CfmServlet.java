/* Stand-in for the host's page servlet: no servlet runs in the stand-in host. */
package coldfusion;

public class CfmServlet {
	public static Object getCfmServlet() {
		return null;
	}
}
