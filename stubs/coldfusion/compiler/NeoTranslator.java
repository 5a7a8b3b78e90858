/* Stand-in for the host's template translator: only its per-thread file check is used. */
package coldfusion.compiler;

public class NeoTranslator {
	static final ThreadLocal<Boolean> fileCheck = new ThreadLocal<>();

	public static void removeFileCheckThreadLocal() {
		fileCheck.remove();
	}
}
