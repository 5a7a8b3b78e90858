/* Stand-in for the host's bundle helper: registers, loads and starts a bundle's service. */
package coldfusion.server.felix;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;

import jakarta.servlet.ServletContext;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FelixUtil {
	private static ServletContext servletContext;

	/** The host's servlet context, handed to each service it starts. */
	public static void setServletContext(ServletContext context) {
		servletContext = context;
	}

	public static ServiceRegistration startBundle(BundleContext context, String bundleName, String className,
			WebSocketService service, Dictionary properties) {
		ServiceRegistration registration = context.registerService(className, service, properties);
		ServiceFactory.setWebsocketService(service);
		try {
			service.load();
			service.start(servletContext);
		} catch (ServiceException e) {
			CFLogs.SERVER_LOG.error("Bundle " + bundleName + " could not be started.", e);
		}
		return registration;
	}

	public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration registration) {
		if (registration != null) {
			registration.unregister();
		}
	}
}
