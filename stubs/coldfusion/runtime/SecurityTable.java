/* Stand-in for the host's login record: the user name, and the roles as its keys. */
package coldfusion.runtime;

import java.util.HashMap;

public class SecurityTable extends HashMap<String, Object> {
	private final String userName;

	public SecurityTable(String userName, String... roles) {
		this.userName = userName;
		for (String role : roles) put(role, Boolean.TRUE);
	}

	public String getUserName() {
		return userName;
	}
}
