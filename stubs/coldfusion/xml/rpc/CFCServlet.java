/* Stand-in for the host's component servlet: no servlet runs in the stand-in host. */
package coldfusion.xml.rpc;

public class CFCServlet {
	public static Object getCFCServlet() {
		return null;
	}
}
