/* Stand-in for the host's application event registry. */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventListeners {
	private static final List<ApplicationEventListener> listeners = new CopyOnWriteArrayList<>();

	public static void addApplicationEventListener(ApplicationEventListener listener) {
		listeners.add(listener);
	}

	/** The host starts an application: registers its scope and fires the before-start event. */
	public static void fireBeforeApplicationStart(ApplicationScope scope) {
		ApplicationScopeTracker.addApplicationScope(scope);
		FusionContext old = FusionContext.getCurrent();
		FusionContext context = new FusionContext();
		context.setServletObjects(scope.getServletContext(), null, null, null);
		context.setApplicationName(scope.getName());
		FusionContext.setCurrent(context);
		try {
			for (ApplicationEventListener listener : listeners) listener.beforeApplicationStart(scope);
		} finally {
			FusionContext.setCurrent(old);
		}
	}
}
