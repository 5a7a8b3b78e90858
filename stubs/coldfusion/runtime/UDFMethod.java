/* Stand-in for the host's user-defined function: a component's public Java method. */
package coldfusion.runtime;

import java.lang.reflect.Method;

public class UDFMethod {
	private final Method method;

	public UDFMethod(Method method) {
		this.method = method;
	}

	public Method getMethod() {
		return method;
	}
}
