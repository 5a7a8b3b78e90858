/*
 * Entry point for WebSocket message handling. One shared instance tokenizes incoming JSON text,
 * rejects frames over the administrator size limit with error code 4001, and passes the rest to a
 * ChannelRequestProcessor, which is also told about closed connections. The static helpers work in
 * the other direction: createResponse builds a response token that echoes the request's client id,
 * namespace and type, sendErrorToken adds a code and a message, and sendToken serializes the
 * token, checks its size and writes it to the connection.
 */
package coldfusion.tagext.net.websocket.server.core;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.messaging.ChannelRequestProcessor;

import org.apache.log4j.Logger;

public class WSTaskProcessor {

    /**
     * Declared before the other statics, so the singleton is built while exceptionLogger and
     * webSocketService are still null, and the constructor must not use them.
     */
    private static WSTaskProcessor taskProcessor = new WSTaskProcessor(); // Singleton
    /**
     * Runs after the singleton's constructor and replaces the processor that constructor created,
     * so this is the processor that handles requests.
     */
    private static ChannelRequestProcessor channelProcessor = new ChannelRequestProcessor(taskProcessor);
    private static Logger exceptionLogger = Logger.getLogger(WSTaskProcessor.class);
    private static WebSocketService webSocketService = ServiceFactory.getWebsocketService();

    public WSTaskProcessor() {
	channelProcessor = new ChannelRequestProcessor(this);
    }

    public static WSTaskProcessor getTaskProcessor() {
	return taskProcessor;
    }

    public void processWebSocketRequest(AbstractClientConnection clientConnection, String data) {
	CFLogs.WEBSOCKET_LOG.info("WSTaskProcessor:  request Data=" + data);
	// Empty frames are ignored and get no response.
	if (data.length() < 1) {
	    return;
	}

	TokenMap tokens = JSONTokenizer.jsonStringToToken(data);
	// The limit counts String characters in units of 1024, not encoded bytes, so a setting of 64
	// rejects anything over 65536 characters. Tokenizing happens first so the error response can
	// echo the request's client id and type.
	if (data.length() > webSocketService.getMaxFrameSize() * 1024) {
	    sendErrorToken(clientConnection, tokens, 4001, "'Data being received exceeds the limit defined in the Administrator.");
	    return;
	}

	channelProcessor.processToken(clientConnection, tokens);
    }

    public void connectionClosed(AbstractClientConnection connection) {
	CFLogs.WEBSOCKET_LOG.info("WSTaskProcessor:  Connection is being closed");
	channelProcessor.connectorStopped(connection);
    }

    public static void sendToken(AbstractClientConnection target, TokenMap tokens) {
	try {
	    String data = JSONTokenizer.tokenToJSON(tokens);
	    // The same limit applies to outgoing data; an oversized response is replaced by a small
	    // error token, which passes back through this method.
	    if (data.length() > webSocketService.getMaxFrameSize() * 1024) {
		sendErrorToken(target, tokens, 4001, "'Data being sent exceeds the limit defined in the Administrator.'");
		return;
	    }
	    CFLogs.WEBSOCKET_LOG.info("WSTaskProcessor: Response being sent to clinet=" + data);
	    target.writeData(data);
	} catch (Exception e) {
	    // Failures are logged and not rethrown, so callers never see a write error.
	    exceptionLogger.error("Error while writting response back to client, Data=" + tokens.getMap().toString() , e);
	}
    }

    public static void sendErrorToken(AbstractClientConnection target, TokenMap inToken, int errCode, String message) {
	// The code and msg set here override the defaults of 0 and "ok" that createResponse fills in.
	TokenMap lResToken = createResponse(target.getConnectionId(), inToken);
	lResToken.setInteger("code", errCode);
	lResToken.put("msg", message);
	CFLogs.WEBSOCKET_LOG.info("WSTaskProcessor:  Error message is being sent to client status code="+errCode+" and message="+message);
	sendToken(target, lResToken);
    }

    public static TokenMap createResponse(String clientId, TokenMap inToken) {
	TokenMap responseToken = new TokenMap();
	String lClientId = null;
	String lReqType = null;
	String lNS = null;

	// inToken may be null, and then only the connection id and the defaults are set.
	if (inToken != null) {
	    lClientId = inToken.getString("clientid");
	    lReqType = inToken.getString("type");
	    lNS = inToken.getString("ns");
	}

	responseToken.setType("response");
	responseToken.setInteger("code", responseToken.getInteger("code", 0));
	responseToken.setString("msg", responseToken.getString("msg", "ok"));

	// A client id carried in the request takes precedence over the connection's own id.
	if (lClientId != null) {
	    responseToken.setString("clientid", lClientId);
	} else {
	    responseToken.setString("clientid", clientId);
	}

	if (lNS != null) {
	    responseToken.setString("ns", lNS);
	}

	if (lReqType != null) {
	    responseToken.setString("reqType", lReqType);
	}

	return responseToken;
    }
}
