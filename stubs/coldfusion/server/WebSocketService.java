/* Stand-in for the host's interface of the WebSocket service. */
package coldfusion.server;

import jakarta.servlet.ServletContext;

public interface WebSocketService {
	void load() throws ServiceException;

	void start(ServletContext context) throws ServiceException;

	void stop() throws ServiceException;

	boolean isProxyEnabled();

	boolean isNormalPortListenerEnabled();

	boolean isSSLEnabled();

	boolean isEnterpriseClusterEnabled();

	int getPort();

	int getSSLPort();

	int getSocketTimeOut();

	int getMaxFrameSize();

	String getKeyStorePath();

	String getKeyStorePassword();

	ServletContext getServletContext();
}
