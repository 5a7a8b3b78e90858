/* Stand-in for the host's registry of running applications. */
package coldfusion.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationScopeTracker {
	private static final Map<String, ApplicationScope> scopes = new ConcurrentHashMap<>();

	public static void addApplicationScope(ApplicationScope scope) {
		scopes.put(scope.getName().toLowerCase(), scope);
	}

	public static ApplicationScope getApplicationScope(String name) {
		return name == null ? null : scopes.get(name.toLowerCase());
	}
}
