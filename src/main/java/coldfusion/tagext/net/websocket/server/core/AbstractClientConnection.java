package coldfusion.tagext.net.websocket.server.core;

import coldfusion.runtime.Struct;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class for establishing connection between client and CF application
 */
public abstract class AbstractClientConnection {

	/**
	 * HttpHeaders of client request
	 */
	protected HttpHeaders requestHeaders;

	/**
	 * Connection id
	 */
	protected String connectionId;


	/**
	 * variables in cf application
	 */
	protected Map<String, Object> appVariables = new HashMap<String, Object>();

	/**
	 * Time when client connected to Server
	 */
	protected Date connectionTime;

	/**
	 * Client Connection Information
	 */
	protected Struct connectionInfo;

	/**
	 * Web root path for this client
	 */
	protected String webRootPath;

	/**
	 * Send data to client
	 *
	 * @param obj data to be sent to client
	 */
	public abstract void writeData(Object obj);

	/**
	 * Send data to client asynchronously
	 *
	 * @param obj data to send
	 */
	public abstract Object writeDataAsync(Object obj);
	
	/**
	 * Set the connectionId
	 */
	public void setConnectionId(Object connectionObj) {
		// Casts without checking: a non-String argument throws ClassCastException, while null is
		// stored as is.
		this.connectionId = (String)connectionObj;
	}

	/** return the connection info */
	public Struct getConnectionInfo() {
		return connectionInfo;
	}

	/**
	 * Will return true if the connection is authenticated.
	 * Otherwise false.
	 */
	public boolean isAuthenticated() {
		if (connectionInfo == null)
			return false;
		Object authenticated = connectionInfo.get("authenticated");
		// Only a Boolean true counts; a missing key, a null struct or a value of another type,
		// such as the string "true", means not authenticated.
		return (authenticated instanceof Boolean && (Boolean) authenticated);
	}
	
	/**Returns the webroot path for this client */
	public String getWebRootPath() {
		return webRootPath;
	}

	/**set the webroot path for this client connection */
	public void setWebRootPath(String webRootPath) {
		this.webRootPath = webRootPath;
	}

	/**
	 * Call after the connection id and time are set, since both are read here. Replaces any
	 * earlier struct, resets authenticated to false, and exposes the same struct as
	 * "_cf_connectioninfo" among the application variables.
	 */
	public void populateConnectionInfo(){
		connectionInfo = new Struct();
		connectionInfo.put("clientid", getConnectionId());
		connectionInfo.put("connectiontime", this.connectionTime);
		connectionInfo.put("authenticated", false);
		setVar("_cf_connectioninfo", connectionInfo);
	}

	/**
	 * Return the connection Id
	 * @return String
	 */
	public String getConnectionId() {
		return connectionId;
	}

	/**
	 * Return the value of Variable from connection
	 * @param key name of Variable
	 * @return object Variable value
	 */
	public Object getVar(String key) {
		// Returns null both for an absent key and for a key stored with null.
		return appVariables.get(key);
	}

	/**
	 * Set value of Variable in connection
	 * @param key name of Variable
	 * @param value Variable value
	 */
	public void setVar(String key, Object value) {
		appVariables.put(key, value);
	}

	/**Returns the time the connection was established */
	public Date getConnectionTime() {
		return connectionTime;
	}

	/**
	 * Return the request headers used for creating connection
	 * @return HttpHeaders request headers
	 */
	 public HttpHeaders getRequestHeaders() {
		return requestHeaders;
	}
}
