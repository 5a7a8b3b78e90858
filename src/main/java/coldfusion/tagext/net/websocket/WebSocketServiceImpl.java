package coldfusion.tagext.net.websocket;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationEventListener;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.RMIInitializationException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.messaging.ChannelConstants;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;
import coldfusion.tagext.net.websocket.server.WebSocketEngine;
import coldfusion.tagext.net.websocket.server.cluster.WebSocketClusterManager;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import jakarta.servlet.ServletContext;

/**
 * Holds the WebSocket settings from configFile, mirrors each setting in a field and in
 * websocket_settings, starts the engine and registers channels when an application starts. It also
 * observes PasswordUtils so that the stored keystore password follows changes to the encryption
 * seed.
 */
public class WebSocketServiceImpl extends ServiceBase implements WebSocketService, ApplicationEventListener, Observer {

	private static final Object[] noArgs = new Object[0];
	private static ServletContext mServletContext;
	
	private File configFile;

	private final int DEFAULT_PORT = 8575;
	private final int DEFAULT_MULTICAST_PORT = 45566;
	private final int DEFAULT_SSL_PORT = 8543;
	private final int DEFAULT_MAX_FRAME_SIZE = 1024;
	private final int DEFAULT_SOCKET_TIME_OUT = 300;
	private final String FLASH_POLICY_PORT = "flashPolicyPort";
	private final String CLUSTERED = "clustered";
	private final String START_LISTENER_NORMAL_PORT = "startListenerOnNormalPort";
	private final String SSL_ENABLED = "sslEnabled";
	private final String SSL_PORT = "sslport";
	private final String KEY_STORE_LOCATION = "keystoreLocation";
	private final String KEY_STORE_PASSWORD = "keystorePassword";
	
	protected ConfigMap websocket_settings;

	private WebSocketEngine webSocketEngine;
	
	// Port on which websocket server listens
	private int port;
	private int multicastPort;
	
	// Port which serve flash clients to send the policy file 
	private int flashPort;
	
	private int socketTimeOut;
	private int maxFrameSize;
	private boolean flashFallBackEnabled = true;
	private boolean loggingEnabled = false;
	// if websocket service is disabled then all ws-tags are disabled, means we can't use ws tags
	private boolean isEnabled = true;
	private boolean clustered = false;
	private boolean normalPortListenerEnabled = true;
	private boolean isEnterpriseEdition = true;
	                
	//ssl 
	private boolean sslEnabled = false;
	private int sslPort = 8443;
	private String keyStoreLocation = null;
	private String keyStorePassword = null;
	private String encryptedKeyStorePassword = null;

	private String seed;
	private final String START_LISTENER_PROXY_CONNECT_PORT = "enableWebsocketOverProxyPort";
	private boolean isProxyEnabled;
	private static final String ENABLE_RMI = "coldfusion.rmi.enable";
	private static boolean openRMIPort = true;

	static {
		// Boolean.getBoolean is true only when the property reads "true" in any case. So once the
		// property is set, any other value closes RMI. When it is unset the default of true stays.
		String openRMIPortString = System.getProperty(ENABLE_RMI);
		if (openRMIPortString != null) {
			openRMIPort = Boolean.getBoolean(ENABLE_RMI);
		}
	}
    
	public WebSocketServiceImpl(File configFile) {
		this.configFile = configFile;
		setEnableWatch(true);
		setWatchFile(configFile);
		try {
			// If this call throws, clustering is treated as unavailable.
			// isEnterpriseClusterEnabled and start then ignore the clustered flag.
			FeatureRouter.getInstance().allowFeature(EFRConstants.websocket_cluster, null);
		} catch (Exception ex) {
			isEnterpriseEdition = false;
		}
	}
		
	public void start(ServletContext context) throws ServiceException {
	  	
		super.start();
		mServletContext = context;
		// The engine is created even when the service is disabled, so stop and
		// isWebSocketServerRunning have an object to call after start.
		webSocketEngine = new WebSocketEngine();
		
		// Refused before the engine and the application listener start. The exception leaves
		// start through its throws clause.
		if (clustered && isEnterpriseEdition && !openRMIPort) {
			String message = "RMI is needed for Websocket functionality to work in clustered state. Set "+ ENABLE_RMI +" JVM flag as true and restart the server";
			CFLogs.SERVER_LOG.error(message);
			//if we have cluster enabled and rmi port closed then throw error and dont start websocket
			throw new RMIInitializationException(message);
		}
		
		// Channel registration and the listener only happen when the service is enabled. A
		// disabled service never receives application events.
		if (isEnabled) {
			EventListeners.addApplicationEventListener(this);
			webSocketEngine.start(this);
		}
			
		if (clustered && isEnterpriseEdition) {
			// A cluster failure is only logged, and the server starts unclustered. The multicast
			// port in the message is the one read in load.
			try {
				WebSocketClusterManager clusterManager = WebSocketClusterManager.getInstance();
				clusterManager.initializeClusterSetting(this);
			} catch (Exception ex) {
				ex.printStackTrace();
				//if cluster initialization fails then log error and continue with the server start up
				CFLogs.SERVER_LOG.info("Cluster initialization for WebSocket failed. Verify assigned multicast port "+ multicastPort +" is not in use.");
			}	
		}
		
	}
	
	public void stop() throws ServiceException {
	
		// Guards a stop that comes before start.
		if(webSocketEngine != null) {
			webSocketEngine.stop();
		}
	}
	
	public void store() throws ServiceException {
		serialize(websocket_settings, configFile);
	}
	
	public void store(boolean broadcast) throws ServiceException {
		store(null, null, null, broadcast);
	}

	public void store(Object key, Object value, Object oldValue) throws ServiceException {
		store(key, value, oldValue, true);
	}

	public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
		serialize(websocket_settings, configFile, broadcast, key, value, oldValue);
	}

	public void load() throws ServiceException {
		try {
			// Registered first so seed changes reach update. decryptPassword below uses whatever
			// seed is held at this moment.
			PasswordUtils.getInstance().addObserver(this);
			
			websocket_settings = (ConfigMap) deserialize(configFile);
			// The keystore password is read from this second deserialized copy, not from
			// websocket_settings.
			ConfigMap settingsLocal = (ConfigMap) deserialize(configFile, true);
			websocket_settings.init(this, "configuration");
			websocket_settings.setConfigMapListener(this);
			
			Boolean normalPortEnabled = (Boolean) websocket_settings.get(START_LISTENER_NORMAL_PORT);
			if (normalPortEnabled != null) {
				normalPortListenerEnabled = normalPortEnabled.booleanValue();
			} else {
				websocket_settings.put(START_LISTENER_NORMAL_PORT, new Boolean(true));
			}

			// Ports are kept as strings and parsed here. A non-numeric value throws
			// NumberFormatException, which the catch below wraps in ServiceException.
			String portvalue = (String) websocket_settings.get("port");	
			if (portvalue != null) {
				port = Integer.parseInt(portvalue);			
			} else {
				// When a key is absent, only the map gets the default value. The field keeps its
				// current value.
				websocket_settings.put("port", DEFAULT_PORT + "", false);			
			}

			String flashPortvalue = (String) websocket_settings.get(FLASH_POLICY_PORT);	
			if (flashPortvalue != null) {
				flashPort = Integer.parseInt(flashPortvalue);			
			} else {
				websocket_settings.put(FLASH_POLICY_PORT, "1243", false);			
			}

			// Timeout and frame size are kept as numbers, not strings, and any Number subtype is
			// accepted.
			Number timeout = (Number) websocket_settings.get("socketTimeout");
			if (timeout != null) {
				socketTimeOut = timeout.intValue();			
			} else {
				websocket_settings.put("socketTimeout", new Integer(DEFAULT_SOCKET_TIME_OUT), false);			
			}

			Number frameSize = (Number) websocket_settings.get("maxFrameSize");
			if (frameSize != null) {
				maxFrameSize = frameSize.intValue();			
			} else {
				websocket_settings.put("maxFrameSize", new Integer(DEFAULT_MAX_FRAME_SIZE), false);			
			}

			Boolean flashFallback = (Boolean) websocket_settings.get("flashFallBack");
			if (flashFallback != null) {
				flashFallBackEnabled = flashFallback.booleanValue();
			} else {
				websocket_settings.put("flashFallBack", new Boolean(true), false);
			}
			
			Boolean websocketStart = (Boolean) websocket_settings.get("startWebSocketService");
			if (websocketStart != null) {
				isEnabled = websocketStart.booleanValue();
			} else {
				websocket_settings.put("startWebSocketService", new Boolean(true), false);
			}
			
			String logLevel = (String) websocket_settings.get("logging");
				// Only "debug", in any case, turns logging on. Every other value, or none,
				// switches both WebSocket loggers off.
				if (logLevel != null && (logLevel.equalsIgnoreCase("debug")) ) {
					loggingEnabled = true;
				} else {
					// if log level is not debug then this value is not set
					// default will be off then
					CFLogs.WEBSOCKET_LOG.setLoggingEnabled(false);
					CFLogs.WEBSOCKETPROXY_LOG.setLoggingEnabled(false);
				}
			
			String multicastPortvalue = (String) websocket_settings.get("multicastPort");	
			if (multicastPortvalue != null) {
				multicastPort = Integer.parseInt(multicastPortvalue);			
			} else {
				websocket_settings.put("multicastPort", DEFAULT_MULTICAST_PORT + "", false);			
			}
			
			Boolean clusteredVal = (Boolean) websocket_settings.get(CLUSTERED);
			if (clusteredVal != null) {
				clustered = clusteredVal.booleanValue();
			} else {
				websocket_settings.put(CLUSTERED, new Boolean(false), false);
			}

			Boolean sslEnabledVal = (Boolean) websocket_settings.get(SSL_ENABLED);
			if (sslEnabledVal != null) {
				sslEnabled = sslEnabledVal.booleanValue();
			} else {
				websocket_settings.put(SSL_ENABLED, new Boolean(false), false);
			}
			
			String sslPortvalue = (String) websocket_settings.get(SSL_PORT);	
			if (sslPortvalue != null) {
				sslPort = Integer.parseInt(sslPortvalue);			
			} else {
				websocket_settings.put(SSL_PORT, DEFAULT_SSL_PORT + "", false);			
			}
				
			String keyStoreLocStr = (String) websocket_settings.get(KEY_STORE_LOCATION);
			if (keyStoreLocStr != null) {
				keyStoreLocation = keyStoreLocStr;
			} else {
				websocket_settings.put(KEY_STORE_LOCATION, "", false);	
			}
			
			String keyStorePasswordStr = (String) settingsLocal.get(KEY_STORE_PASSWORD);
			if(keyStorePasswordStr != null) {
				//encrypted password is for use internally(store and all), and unencrypted password is show as it is
				encryptedKeyStorePassword = keyStorePasswordStr;
				// Keeps the plain value in keyStorePassword for the getter. The map keeps the
				// encrypted form.
				keyStorePassword = decryptPassword(keyStorePasswordStr);
				websocket_settings.put(KEY_STORE_PASSWORD, encryptedKeyStorePassword, false);
			} else{
				websocket_settings.put(KEY_STORE_PASSWORD, "", false);
			}
			
			Boolean wsProxyEnabled = (Boolean) websocket_settings.get(START_LISTENER_PROXY_CONNECT_PORT);
			if (wsProxyEnabled != null) {
				isProxyEnabled = wsProxyEnabled.booleanValue();
			} else {
				// Unlike the other settings, an absent proxy flag defaults to true and is not
				// written back to the map.
				isProxyEnabled = true;
			}
		
		}catch(Exception ex) {
			// Any failure while reading settings, including a wrong value type giving
			// ClassCastException, is reported as a ServiceException.
			throw new ServiceException(ex);
		}
	
	}
	
	public boolean isWebSocketServerRunning() {
		// Throws NullPointerException if called before start has created the engine.
		return webSocketEngine.isRunning();
	}

	public boolean isWebSocketServiceEnabled() {
		return isEnabled;
	}

	public boolean isNormalPortListenerEnabled() {
		return normalPortListenerEnabled;
	}

	public void setNormalPortListenerEnabled(boolean normalPortListenerEnabled) {
		this.normalPortListenerEnabled = normalPortListenerEnabled;
		if (normalPortListenerEnabled) {
			websocket_settings.put(START_LISTENER_NORMAL_PORT, new Boolean(true));
		} else {
			websocket_settings.put(START_LISTENER_NORMAL_PORT, new Boolean(false));
		}
	}

	public boolean isClusterEnabled() {
		return clustered;
	}
	
	public boolean isEnterpriseClusterEnabled() {
		return clustered && isEnterpriseEdition;
	}
	
	public void setClusterEnabled(boolean clustered) {
		this.clustered = clustered;
		if (clustered) {
			websocket_settings.put(CLUSTERED, new Boolean(true));
		} else {
			websocket_settings.put(CLUSTERED, new Boolean(false));
		}
	}

	public void setWebSocketServiceEnabled(boolean enableWebSocket) {
		if (enableWebSocket) {
			websocket_settings.put("startWebSocketService", new Boolean(true));
		} else {
			websocket_settings.put("startWebSocketService", new Boolean(false));
		}
		isEnabled = enableWebSocket;
	}
	
	public int getPort() {
		return port;
	}

	public int getMulticastPort() {
		return multicastPort;
	}	
	
	public int getFlashPolicyPort() {
		return flashPort;
	}

	public int getSocketTimeOut() {
		return socketTimeOut;
	}

	public int getMaxFrameSize() {
		return maxFrameSize;
	}

	public ServletContext getServletContext(){
		return mServletContext;
	}

	public void setFlashPolicyPort(int flashPort) {
		this.flashPort = flashPort;
		websocket_settings.put(FLASH_POLICY_PORT, flashPort + "");
	}

	public void setPort(int port) {
		this.port = port;
		websocket_settings.put("port", port + "");
	}

	public void setMulticastPort(int multicastPort) {
		this.multicastPort = multicastPort;
		websocket_settings.put("multicastPort", multicastPort + "");
	}

	public boolean isFlashFallBackEnabled() {
		return flashFallBackEnabled;
	}
	
	public void setFlashFallBackEnabled(boolean flashFallBack) {
		
		if (flashFallBack) {
			websocket_settings.put("flashFallBack", new Boolean(true));
		} else {
			websocket_settings.put("flashFallBack", new Boolean(false));
		}
		flashFallBackEnabled = flashFallBack;
	}

	public void setSocketTimeOut(int socketTimeOut) {
		this.socketTimeOut = socketTimeOut;
		websocket_settings.put("socketTimeout", new Integer(socketTimeOut));
	}

	public void setMaxFrameSize(int maxFrameSize) {
		this.maxFrameSize = maxFrameSize;
		websocket_settings.put("maxFrameSize", new Integer(maxFrameSize));
	}

	public boolean isSSLEnabled() {
		return sslEnabled;
	}

	public void setSSLEnabled(boolean sslEnabled) {
		websocket_settings.put(SSL_ENABLED, new Boolean(sslEnabled));
		this.sslEnabled = sslEnabled;
	}

	public int getSSLPort() {
		return sslPort;
	}

	public void setSSLPort(int sslPort) {
		websocket_settings.put(SSL_PORT, sslPort + "");
		this.sslPort = sslPort;
	}

	public String getKeyStorePath() {
		return keyStoreLocation;
	}

	public void setKeyStorePath(String keyStorePath) {
		websocket_settings.put(KEY_STORE_LOCATION, keyStorePath);
		keyStoreLocation = keyStorePath;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public boolean isProxyEnabled() {
		return isProxyEnabled;
	}

	public void setProxyEnabled(boolean proxyEnabled) {
		this.isProxyEnabled = proxyEnabled;
		websocket_settings.put(START_LISTENER_PROXY_CONNECT_PORT, proxyEnabled);
	}

	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	/**
	 * A null level or any level other than "debug" switches both loggers off. The raw value is
	 * stored as given, including null.
	 */
	public void setLoggingEnabled(String loggingEnabled) {
		websocket_settings.put("logging", loggingEnabled);
		this.loggingEnabled = false;
		if (loggingEnabled == null) {
			// if log level is not debug then this value is not set
			// default will be off then
			// and also we have to set the logging level for all loggers
			CFLogs.WEBSOCKET_LOG.setLoggingEnabled(false);
			CFLogs.WEBSOCKETPROXY_LOG.setLoggingEnabled(false);
		} else if (loggingEnabled.equalsIgnoreCase("debug")) {
			this.loggingEnabled = true;
		} else {
			// if log level is not debug then this value is not set
			// default will be off then
			// and also we have to set the logging level for all loggers
			CFLogs.WEBSOCKET_LOG.setLoggingEnabled(false);
			CFLogs.WEBSOCKETPROXY_LOG.setLoggingEnabled(false);
		}
	}

	/**
	 * The field keeps plain text, and the map receives the value encrypted with the current seed.
	 */
	public void setKeyStorePassword(String password) {
		keyStorePassword = password;
		setEncryptedKeyStorePassword(encryptPassword(password));
	}

	public void setEncryptedKeyStorePassword(String password) {
		encryptedKeyStorePassword = password;
		websocket_settings.put(KEY_STORE_PASSWORD, password, false);
	}

	public void beforeApplicationStart(ApplicationScope appScope) {
		initializeWebSocketChannels(appScope);
	}

	/**
	 * Reads the application's "wschannels" list. For each entry it resolves the listener CFC, runs
	 * its init method once, and registers the channel with the ChannelManager for that
	 * application.
	 */
	private void initializeWebSocketChannels(ApplicationScope appScope) {
		List lChannelList = (List) (appScope.getApplicationSettingsMap().get("wschannels"));
		if (lChannelList == null || lChannelList.size() == 0)
			return;
		// Saved so the caller's page path is restored in the finally block, even when a channel
		// fails.
		String oldPagePath = FusionContext.getCurrent().getPagePath();
		try
		{
			FusionContext.getCurrent().setPagePath(appScope.getApplicationPath());
			
			for (Iterator iterator = lChannelList.iterator(); iterator.hasNext();) {
				Map lChannelEntry = (Map) iterator.next();
				String channelName = (String) lChannelEntry.get("name");
				String cfcName = ((String) lChannelEntry.get("cfclistener"));
				// A missing or blank listener name falls back to the base listener component.
				if (cfcName == null || cfcName.trim().length() == 0) {
					cfcName = (ChannelConstants.ListenerBaseComponent);
				}
				// Reset on every pass because the previous listener's init method may have changed
				// the page path. The CFC name is resolved relative to the application path.
				FusionContext.getCurrent().setPagePath(appScope.getApplicationPath());
				TemplateProxy listenerProxy = null;
				try 
				{
					File cfcFile = TemplateProxyFactory.getTemplateFile(cfcName, FusionContext.getCurrent().pageContext);
					listenerProxy = TemplateProxyFactory.resolveFile(FusionContext.getCurrent().pageContext, cfcFile.getAbsoluteFile());
					Map metadata = (Map) listenerProxy.getMetadata();
					String initMethod = (String) metadata.get("initmethod");
					// The "initmethod" metadata chooses the init method, with "init" as the
					// default. It is invoked with no arguments, and only when the name resolves to
					// a UDF.
					initMethod = (initMethod == null) ? "init" : initMethod;
					if (listenerProxy.get(initMethod) instanceof UDFMethod) {
						listenerProxy.invoke(initMethod, noArgs, FusionContext.getCurrent().pageContext);
					}
					ChannelManager.getInstance(appScope.getName()).initializeChannel(FusionContext.getCurrent().getServletContext(), appScope.getName(), channelName, listenerProxy);
				} catch (Throwable throwable)
				{
					// The first failing channel aborts the loop. Later channels in the list are
					// not initialized.
					throw new ChannelInitializationException(throwable, channelName, cfcName);
				}
			}
		} finally
		{
			FusionContext.getCurrent().setPagePath(oldPagePath);
		}
	}
	
	public void onApplicationChange(ApplicationScope appScope) {
		// Clears the application's channel data before registering again, so changed channel
		// definitions replace the old ones.
		beforeApplicationStop(appScope);
		beforeApplicationStart(appScope);
	}
	
	public void onApplicationStart(ApplicationScope appScope) {
	}
	
	public void beforeApplicationStop(ApplicationScope appScope) {
		ChannelManager.clearApplicationData(appScope.getName());
	}
	
	public void onApplicationStop(ApplicationScope appScope) {
	}
	
	/**
	 * Carries the channel name and listener CFC of the failed channel alongside the cause.
	 */
	public static class ChannelInitializationException extends ApplicationException
	{

		public String mChannelName;
		public String mlistenerCFC;

		public ChannelInitializationException(Throwable th, String channelName, String listenerCFC) {
			super(th);
			mChannelName = channelName;
			mlistenerCFC = listenerCFC;
		}
	}

	 public void update(Observable o, Object arg) {
		 String oldSeed = seed;
		// Ignores notifications from other observables and any argument that is not a non-empty
		// string.
		if (o instanceof PasswordUtils && (arg != null && arg instanceof String)) {
			String seedVal = (String) arg;
			if (seedVal != null && seedVal.length() > 0) {
				seed = seedVal;
				// first seed received, nothing to re-encrypt yet
				if (oldSeed == null) {
					return;
				}
				reEncryptPassword(oldSeed);

			}
		}

	}

	private void reEncryptPassword(String oldSeed) {
		// The comparison is case-insensitive, so a seed that differs only in case causes no
		// re-encryption.
		if (oldSeed.equalsIgnoreCase(seed)) {
			return;
		}
		SecurityService security = (SecurityService) ServiceFactory.getSecurityService();
		// Re-encryption runs only after admin authentication succeeds.
		security.authenticateAdmin();

			String oldKeyStorePassword = encryptedKeyStorePassword;
			// An absent or empty stored password is left as it is.
			if (oldKeyStorePassword != null && oldKeyStorePassword.length() > 0) {
				try {
					encryptedKeyStorePassword = PasswordUtils.reEncryptWithNewSeed(oldKeyStorePassword, oldSeed, seed);
					setEncryptedKeyStorePassword(encryptedKeyStorePassword);
				} catch (Exception e) {
					// On failure the old ciphertext is kept and the error is only logged.
					CFLogs.SERVER_LOG.error(e);
				}
			}
		
		
	}

	private String encryptPassword(String password) {
		return PasswordUtils.encryptPassword(password, seed);
	}

	private String decryptPassword(String password) {
		return PasswordUtils.decryptPassword(password, seed);
	}

	/**
	 * Converts a password encrypted under an older seed and algorithm to the current seed. A null
	 * password is a no-op, and failures are only logged.
	 */
	public void reEncryptPasswordForMigration(String password, String oldSeed, String oldAlgoValue, int majorVersion, int minorVersion) {
		SecurityService security = (SecurityService) ServiceFactory.getSecurityService();
		security.authenticateAdmin();

			if (password != null) {

				try {
					password = PasswordUtils.reEncryptWithNewSeed(password, oldSeed, seed, oldAlgoValue, majorVersion, minorVersion);
					encryptedKeyStorePassword = password;
					setEncryptedKeyStorePassword(password);
				} catch (Exception e) {
					CFLogs.SERVER_LOG.error(e);
				}
			}
		
	}
	
	
	public boolean isInstanceOfwebSocketService(Object obj) {
		// The null test is redundant with instanceof, which already yields false for null.
		if (obj != null && obj instanceof WebSocketServiceImpl) {
			return true;
		} else {
			return false;
		}
	}

	public void sendMessage(String clientId, Object message) {
		WebSocketUtil.sendMessage(clientId, message);
	}

	public void publishMessage(String appName, String channel, Object message) {
		WebSocketUtil.publishMessage(appName, channel, message);
	}

	public void publishMessage(String appName, String channel, Object message, Map filterCriteria) {
		WebSocketUtil.publishMessage(appName, channel, message, filterCriteria);
	}

	public void publishMessage(String appName, String channel, Object message, Map filterCriteria, boolean isClustered) {
		WebSocketUtil.publishMessage(appName, channel, message, filterCriteria, isClustered);
	} 

	public List getAllChannels(String appName) {
		return WebSocketUtil.getAllChannels(appName);
	}

	public List getAllChannels(String appName, String channelName) {
		return WebSocketUtil.getAllChannels(appName, channelName);
	}

	public List getAllChannels(String appName, String channelName, boolean clustered) {
		return WebSocketUtil.getAllChannels(appName, channelName, clustered);
	}

	public List getClients(String appName, String channelName) {
		return WebSocketUtil.getClients(appName, channelName);
	}

	public List getAllClients(String appName, String achannel, boolean clustered) {
		return WebSocketUtil.getAllClients(appName, achannel, clustered);
	}

	public Object getWSThreadContext() {
		return WebSocketUtil.getWSThreadContext();
	}

	public String getWebRootPath(Object webSocketContext) {
		// The argument must be a WebSocketUtil.WebSocketContext, such as one returned by
		// getWSThreadContext. Anything else throws ClassCastException.
		return ((WebSocketUtil.WebSocketContext) webSocketContext).getWebRootPath();
	}

	public String getBaseTemplatePath(Object webSocketContext) {
		return ((WebSocketUtil.WebSocketContext) webSocketContext).getBaseTemplatePath();
	}

	public void setWebSocketForAjaxTag(HashMap ajaxTags) {
		// Registers the tag under the upper-case name "CFWEBSOCKET".
		ajaxTags.put("CFWEBSOCKET", new WebSocketTag());
	}


}
