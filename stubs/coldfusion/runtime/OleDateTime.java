/* Stand-in for the host's date-time value. */
package coldfusion.runtime;

import java.util.Date;

public class OleDateTime extends Date {
	public OleDateTime(long millis) {
		super(millis);
	}
}
