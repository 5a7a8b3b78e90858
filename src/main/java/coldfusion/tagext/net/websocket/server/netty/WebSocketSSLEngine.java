/*
 * Builds a server-side TLS SSLContext once, when the class is first loaded, and keeps it in a
 * static field for getContext. The keystore path and password come from the WebSocket service. The
 * keystore is read as JKS and, if that fails, as PKCS12. Any failure while loading or initialising
 * is logged and leaves the context null, so callers have to handle a null result.
 */
package coldfusion.tagext.net.websocket.server.netty;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Creates a ssl context for secure Web Socket Server.
 */

public class WebSocketSSLEngine {

	private static SSLContext sslContext;
	private static final String JKS_TYPE = "jks";
	private static final String PKCS12_TYPE = "pkcs12";
	static {
		sslContext = null;
		String algorithm = KeyManagerFactory.getDefaultAlgorithm();

		if (algorithm == null) {
			algorithm = "SunX509";
		}
		SSLContext serverContext = null;

		WebSocketService webSocketService = ServiceFactory.getWebsocketService();
		try {
   
			String keyStoreLocation = webSocketService.getKeyStorePath();
			File file = new File(keyStoreLocation);
			// A missing file is only logged; opening it then fails for both store types, so the
			// context ends up null.
			if (!file.exists()) {
				CFLogs.SERVER_LOG.info("KeyStore file does not exist. Can not start WebSocket service over SSL.");
			}

			String password = webSocketService.getKeyStorePassword();
			// Note: This is key store password for the store, which needs to be
			// used to generate Key Manager Factory.
			KeyStore ks = getKeyStore(file, webSocketService.getKeyStorePassword());
			if(ks != null){
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
				// The store password also unlocks the private keys, so keys protected by a
				// different password fail here.
				kmf.init(ks, password.toCharArray());
				serverContext = SSLContext.getInstance("TLS");
				// Null trust managers and a null random source make the JSSE defaults apply; only
				// the server's own key material is configured.
				serverContext.init(kmf.getKeyManagers(), null, null);
			}
		} catch (Exception e) {
			CFLogs.SECURITY_LOG.error("Can not create Secure WebSocket context for WebSocket.", e);
		}

		sslContext = serverContext;
	}
	
	// Tries JKS first, then falls back to PKCS12.
	private static KeyStore getKeyStore(File keystoreFile, String keystorePassword)
	{
		try {
			return getKeyStore(keystoreFile, keystorePassword, JKS_TYPE);
		} catch (ApplicationException e) {
			// Application errors are rethrown at once without trying the other store type.
			throw e;
		} catch (Exception e) {
			try {
				return getKeyStore(keystoreFile, keystorePassword, PKCS12_TYPE);
			} catch (ApplicationException e1) {
				throw e1;
			} catch (Throwable t) {
				CFLogs.SECURITY_LOG.error("Error in loading keystore. Either the keystore is corrupted or the keystore password is wrong.", t);
				return null;
			}
		} 
	}
	
	private static KeyStore getKeyStore(File keystoreFile, String keystorePassword, String storeType) throws Exception {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(keystoreFile);
			KeyStore keystore = KeyStore.getInstance(storeType);
			keystore.load(fis, keystorePassword.toCharArray());
			return keystore;
		} finally {
			if(fis!=null){
				fis.close();
			}
		}
    }

	/**
	 * Returns the SSLContext built from the configured WebSocket keystore,
	 * or null if it could not be created.
	 */
	public static SSLContext getContext() {
		return sslContext;
	}

}
