/* Stand-in for the host's settings map: a put that notifies tells the listening service to store. */
package coldfusion.server;

import java.util.HashMap;

public class ConfigMap extends HashMap<Object, Object> {
	private transient ServiceBase listener;

	public void init(ServiceBase service, String name) {
	}

	public void setConfigMapListener(ServiceBase listener) {
		this.listener = listener;
	}

	@Override
	public Object put(Object key, Object value) {
		return put(key, value, true);
	}

	public Object put(Object key, Object value, boolean notify) {
		Object old = super.put(key, value);
		if (notify && listener != null) {
			try {
				listener.store(key, value, old);
			} catch (ServiceException e) {
				throw new IllegalStateException(e);
			}
		}
		return old;
	}
}
