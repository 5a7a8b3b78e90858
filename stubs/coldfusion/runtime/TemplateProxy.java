/* Stand-in for the host's component instance: its public methods are its functions, matched ignoring case. */
package coldfusion.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class TemplateProxy {
	private final Object component;

	public TemplateProxy(Object component) {
		this.component = component;
	}

	public Map getMetadata() {
		Struct metadata = new Struct();
		metadata.put("name", component.getClass().getName());
		return metadata;
	}

	/** The function of that name, or null. */
	public Object get(String name) {
		for (Method m : component.getClass().getMethods()) {
			if (m.getDeclaringClass() != Object.class && m.getName().equalsIgnoreCase(name)) return new UDFMethod(m);
		}
		return null;
	}

	public Object invoke(String name, Object[] args, Object pageContext) throws Throwable {
		for (Method m : component.getClass().getMethods()) {
			if (m.getDeclaringClass() != Object.class && m.getName().equalsIgnoreCase(name)
					&& m.getParameterCount() == args.length) {
				try {
					return m.invoke(component, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}
		throw new InvalidMethodNameException(name, component.getClass().getName());
	}

	public static class InvalidMethodNameException extends ApplicationException {
		public InvalidMethodNameException(String method, String component) {
			super("The method " + method + " was not found in component " + component + ".");
		}
	}

	public static class InvalidRemoteAccessException extends ApplicationException {
		public InvalidRemoteAccessException(String method, String component) {
			super("The method " + method + " in component " + component + " cannot be accessed remotely.");
		}
	}
}
