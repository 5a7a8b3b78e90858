/*
 * Starts and stops the WebSocket service as an OSGi bundle. Start builds the service from the
 * neo-websocket.xml configuration, registers it under the WebSocketService interface name and
 * keeps the registration. Stop shuts the running service down, logging a failure instead of
 * throwing, and then unregisters the bundle with that saved registration.
 */
package coldfusion.websocket.activator;

import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.server.felix.FelixUtil;
import coldfusion.tagext.net.websocket.WebSocketServiceImpl;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
	private ServiceRegistration serviceReg;
	private String bundleName = "websocket";
	@Override
	public void start(BundleContext context) {	
		File config = CFService.getFile("neo-websocket.xml");
		serviceReg = FelixUtil.startBundle(context, bundleName, WebSocketService.class.getName(), new WebSocketServiceImpl(config), null);
	}

	@Override
	public void stop(BundleContext context) {
		
		WebSocketService webSocketService = ServiceFactory.getWebsocketService();
		if (webSocketService != null) {
			try {
				webSocketService.stop();
			} catch (ServiceException e) {
				CFLogs.SERVER_LOG.info("WebSocket Server could not be stopped.");
			}
		}

		// Runs even when the service was missing or failed to stop.
		FelixUtil.stopBundle(bundleName, context, serviceReg);
	}
}
