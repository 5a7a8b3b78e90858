/* Stand-in for the host's serialization filter manager. */
package coldfusion.server;

import java.io.ObjectInputFilter;

public class SerializationFilterManager {
	/** Rejects what jvmWide rejects, else decides by rules. */
	public static ObjectInputFilter createStreamFilter(ObjectInputFilter rules, ObjectInputFilter jvmWide) {
		return info -> {
			if (jvmWide != null && jvmWide.checkInput(info) == ObjectInputFilter.Status.REJECTED) {
				return ObjectInputFilter.Status.REJECTED;
			}
			return rules.checkInput(info);
		};
	}
}
