/* Stand-in for the host's compiled page base class: only its missing-template error is used. */
package coldfusion.runtime;

public class CfJspPage {
	public static class NoSuchTemplateException extends ApplicationException {
		public NoSuchTemplateException(String template) {
			super("Could not find the component " + template + ".");
		}
	}
}
