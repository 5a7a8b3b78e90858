/* Stand-in for the host's login tracker: the host adds a login under its key. */
package coldfusion.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityScopeTracker {
	private static final SecurityScopeTracker instance = new SecurityScopeTracker();
	private final Map<String, SecurityTable> logins = new ConcurrentHashMap<>();

	public static SecurityScopeTracker getInstance() {
		return instance;
	}

	public void addSecurity(String authKey, SecurityTable table) {
		logins.put(authKey, table);
	}

	public SecurityTable getSecurity(String authKey) {
		return logins.get(authKey);
	}
}
