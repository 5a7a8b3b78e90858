/* Stand-in for the host's request for a template path, made outside any HTTP request. */
package coldfusion.cfc;

public class DummyHttpServletRequest {
	private final String path;

	public DummyHttpServletRequest(String path) {
		this.path = path;
	}

	/** The template's real path. */
	public String getServletPath() {
		return path;
	}
}
