/* Stand-in for the host's service factory. */
package coldfusion.server;

public class ServiceFactory {
	private static volatile WebSocketService websocketService;
	private static final SecurityService securityService = new SecurityService();

	public static WebSocketService getWebsocketService() {
		return websocketService;
	}

	public static void setWebsocketService(WebSocketService service) {
		websocketService = service;
	}

	public static SecurityService getSecurityService() {
		return securityService;
	}
}
