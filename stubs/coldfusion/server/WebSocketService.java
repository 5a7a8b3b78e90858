/* Stand-in for the host's interface of the WebSocket service. */
package coldfusion.server;

import jakarta.servlet.ServletContext;

import java.util.List;
import java.util.Map;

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

	void sendMessage(String clientId, Object message);

	void publishMessage(String appName, String channel, Object message, Map filterCriteria, boolean isClustered);

	List getAllChannels(String appName, String channelName, boolean clustered);

	List getAllClients(String appName, String channelName, boolean clustered);
}
