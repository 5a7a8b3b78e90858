/*
 * Dispatches incoming WebSocket channel tokens, by their type string, to handlers that welcome a
 * client, subscribe, unsubscribe, authenticate, publish, invoke a CFC method or report
 * subscriptions. Each handler works against the per-application ChannelManager looked up by the
 * token's appName, and replies to the sending connection through the WSTaskProcessor given at
 * construction. Subscription state is kept on two sides: each Channel holds its Subscriber, and
 * each Subscriber holds lowercase channel ids, so subscribe, unsubscribe and connectorStopped
 * update both. Channel ids are dot-separated, and a client holds either a superchannel or its
 * subchannels, not both. The invoke and invokeAndPublish types must pass an authentication gate
 * first.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.compiler.NeoTranslator;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.TokenMap;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;
import coldfusion.util.RB;

import jakarta.servlet.ServletContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * One instance serves every application; besides static loggers and the JVM-wide flag, its only
 * state is the task processor used for all outbound tokens.
 */
public class ChannelRequestProcessor {

    /**
     * Application log that receives handler failures, usually with only the exception message
     * rather than the stack trace.
     */
    private static coldfusion.log.Logger errorLogger = CFLogs.APPLICATION_LOG;
    /**
     * Debug tracing only; every call is guarded by isDebugEnabled so message strings are not built
     * when debug is off.
     */
    private static org.apache.log4j.Logger mLog = org.apache.log4j.Logger.getLogger(ChannelRequestProcessor.class);
    private WSTaskProcessor taskProcessor;

    /**
     * Code sent when a failure comes from application code or runtime work (listener exceptions,
     * CFC calls, serialization, broadcast, auth key handling), while -1 marks rejected requests
     * such as a missing channel, failed login or duplicate subscription.
     */
    private static final int APP_ERROR_CODE = 4001;
    private static final String EMPTY_STRING = "";
    /**
     * Read once when the class loads; Boolean.valueOf yields true only for "true" in any case, so
     * any other value turns the invoke gate off for every application in the JVM, whatever their
     * own settings say.
     */
    private static final boolean REQUIRE_AUTH_FOR_INVOKE_JVM_DEFAULT =
            Boolean.valueOf(System.getProperty("coldfusion.websocket.requireAuthForInvoke", "true"));

    public ChannelRequestProcessor(WSTaskProcessor taskProcessor) {
        if (mLog.isDebugEnabled()) {
            mLog.debug("Instantiating channel plug-in...");
        }
        this.taskProcessor = taskProcessor;
    }

    public void connectorStarted(AbstractClientConnection clientConnection) {
        //do nothing
    }

    /**
     * The connection's application is not known here, so every registered ChannelManager is
     * searched; managers where this connection never subscribed return null and are skipped.
     */
    public void connectorStopped(AbstractClientConnection clientConnection) {
        //iterate all channel managers and remove all subscriber records from all channels where this clientConnection has subscribed to
        Map lAppNameVsChannelManager = ChannelManager.getAppNameVsChannelManagerMap();
        for (Object lEntryObject : lAppNameVsChannelManager.entrySet()) {
            Map.Entry lMapEntry = (Map.Entry) lEntryObject;
            ChannelManager lChannelManager = (ChannelManager) lMapEntry.getValue();
            Subscriber lSubscriber = lChannelManager.getSubscriber(clientConnection.getConnectionId());
            if (lSubscriber == null) {
                continue;
            }
            // Ids whose channel no longer resolves are skipped, and the subscriber record is
            // removed from the manager only after each resolvable channel has dropped it.
            for (String lChannelId : lSubscriber.getChannels()) {
                Channel lChannel = lChannelManager.getChannel(lChannelId);
                if (lChannel == null) {
                    continue;
                }
                lChannel.unsubscribe(lSubscriber);
            }
            lChannelManager.removeSubscriber(lSubscriber);
        }
    }

    /**
     * A null type is ignored, and a type not matched below falls through with no reply, so a
     * misspelled type gets no error back.
     */
    public void processToken(AbstractClientConnection aConnector, TokenMap aToken) {
        String lType = aToken.getType();
        if (lType == null) {
            return;
        }
        if ("welcome".equals(lType)) {
            clientInitialization(aConnector, aToken);
        } else if ("invokeAndPublish".equals(lType)) {
            // Only the two invoke types are gated; publish, subscribe and the other types reach
            // their handlers without this check.
            if (!enforceInvokeAuthentication(aConnector, aToken)) {
                return;
            }
            invokeAndPublish(aConnector, aToken);
        } else if ("invoke".equals(lType)) {
            if (!enforceInvokeAuthentication(aConnector, aToken)) {
                return;
            }
            invokeAction(aConnector, aToken);
        } else if ("subscribe".equals(lType)) {
            subscribe(aConnector, aToken);
        } else if ("unsubscribe".equals(lType)) {
            unsubscribe(aConnector, aToken);
        } else if ("authenticate".equals(lType)) {
            authenticate(aConnector, aToken);
        } else if ("publish".equals(lType)) {
            publish(aConnector, aToken);
        } else if ("getSubscriberCount".equals(lType)) {
            getSubscriberCount(aConnector, aToken);
        } else if ("getSubscriptions".equals(lType)) {
            getSubscriptions(aConnector, aToken);
        }
    }

    /**
     * Enforces authentication for invoke / invokeAndPublish if coldfusion.websocket.requireAuthForInvoke
     * is enabled and the current connection is not authenticated.
     * <p>
     * Behavior:
     * - Disabled property → always allowed
     * - Connection is authenticated → always allowed
     * - Application setting wsRequireAuthForInvoke is false → allowed
     * - aConnector == null (no connection context) → denied
     * - Otherwise → denied and an error token is sent to the client
     */
    private boolean enforceInvokeAuthentication(AbstractClientConnection aConnector, TokenMap aToken) {
        // The checks run cheapest first: the JVM flag, then the connection's own state, and only
        // then the application settings lookup.
        if (!REQUIRE_AUTH_FOR_INVOKE_JVM_DEFAULT) {
            return true;
        }
        if (aConnector != null && aConnector.isAuthenticated()) {
            return true;
        }
        // For example, an application whose settings map holds wsRequireAuthForInvoke = false lets
        // an unauthenticated connection invoke, while an application with no such key is denied.
        if (!isRequireAuthForInvoke(aToken)) {
            return true;
        }
        // With no connection there is nowhere to send an error token, so this denial is silent
        // apart from the debug log.
        if (aConnector == null) {
            if (mLog.isDebugEnabled()) {
                mLog.debug("Denied unauthenticated '" + aToken.getType()
                        + "' request: no client connection associated with the request.");
            }
            return false;
        }
        if (mLog.isDebugEnabled()) {
            mLog.debug("Denied unauthenticated '" + aToken.getType()
                    + "' request from connection [" + aConnector.getConnectionId()
                    + "]: connection is not authenticated.");
        }
        // The request is refused with code -1 and a localized message, and the caller returns
        // without running the handler.
        sendErrorToken(aConnector, aToken, -1,
                RB.getString(this, "ChannelRequestProcessor.invokeAuthenticationRequired"));
        return false;
    }

    /**
     * Reads the wsRequireAuthForInvoke application setting.
     * Defaults to true (require auth) when the setting is absent or no application context exists,
     * matching the JVM system property default of "true".
     */
    private boolean isRequireAuthForInvoke(TokenMap aToken) {
        // Each missing link (no token, no appName, no application scope, or no settings map)
        // yields true, so only a setting the cast reads as false turns the gate off for that
        // application.
        if (aToken == null) {
            return true;
        }
        String appName = aToken.getString("appName");
        if (appName == null) {
            return true;
        }
        ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
        if (appScope != null && appScope.getApplicationSettingsMap() != null) {
            Object setting = appScope.getApplicationSettingsMap().get("wsRequireAuthForInvoke");
            if (setting == null) {
                return true;
            }
            return Cast._boolean(setting, true);
        }
        return true;
    }

    /**
     * Handles the "welcome" token: resolves the optional auth key, replies to the client, then
     * subscribes it to any channels listed in subscribeTo.
     */
    private void clientInitialization(AbstractClientConnection aConnector, TokenMap aToken) {
        String appName = aToken.getString("appName");
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);

        // The key is looked up in two ChannelManager maps, one for the application web root and
        // one for a ColdFusion auth key, and each entry is cleared once it has been consumed.
        String maskedKey = aToken.getString("authKey");
        try {
            if (maskedKey != null && maskedKey.trim().length() > 0) {
                String appWebRoot = mChannelManager.getWebRootPath(maskedKey);
                if (appWebRoot != null) {
                    aConnector.setWebRootPath(appWebRoot);
                    mChannelManager.clearWebRootPathEntry(maskedKey);
                    // The web root is set both on the connection and on a thread context created
                    // for the current thread, so later work on this thread sees it too.
                    WebSocketUtil.createWSThreadContext().setWebRootPath(appWebRoot);
                }

                String cfAuthKey = mChannelManager.getCFAuthKey(maskedKey);
                if (cfAuthKey != null) {
                    ChannelUtil.resolveAndSetCFAuthToWSClient(aConnector, cfAuthKey, appName);
                    mChannelManager.clearCFAuthKeyEntry(maskedKey);
                }
            }

            // The welcome reply goes out before any auto-subscription; if key handling throws, an
            // error is sent instead and subscription is skipped entirely.
            sendToken(aConnector, aConnector, createResponse(aConnector.getConnectionId(), aToken));
        } catch (ChannelException e) {
            sendErrorToken(aConnector, aToken, APP_ERROR_CODE, "Auto authenticate based on useCFAuth attribute failed for the connection. AuthKey is not valid.");
            errorLogger.error(e.getMessage(), e);
            return;
        } catch (Throwable e) {
            // Unlike the ChannelException branch, only the message is logged here, without the
            // stack trace.
            sendErrorToken(aConnector, aToken, APP_ERROR_CODE, "Auto authenticate based on useCFAuth attribute failed for the connection. AuthKey is not valid.");
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.clientInitializationError", e.getMessage()));
            return;
        }

        // subscribeTo is a comma-separated list, for example "news,news.sports"; each id is
        // handled on its own and lands in exactly one of the two result lists.
        String subscribeTo = aToken.getString("subscribeTo");
        if (subscribeTo != null && subscribeTo.length() > 0) {
            StringTokenizer lTokenizer = new StringTokenizer(subscribeTo, ",");
            SubscriberData lSubscriberData = null;

            List subscribedChannelsList = new ArrayList();
            List failedChannelsList = new ArrayList();
            while (lTokenizer.hasMoreTokens()) {
                String lChannelId = lTokenizer.nextToken();
                // The true flag creates the channel when absent, per the note in publish; a null
                // result still counts the id as failed.
                Channel lChannel = mChannelManager.getChannel(lChannelId, true);
                if (lChannel == null) {
                    failedChannelsList.add(lChannelId);
                    continue;
                }
                // The same request token is reused for every id, so the channel field is
                // overwritten each pass to let SubscriberData parse request info for the current
                // id.
                aToken.setString("channel", lChannelId);

                try {
                    // The first id that resolves creates and registers the SubscriberData; later
                    // ids only add their request info to it.
                    if (lSubscriberData == null) {
                        lSubscriberData = new SubscriberData(aConnector, aToken);
                        mChannelManager.addSubscriberData(lSubscriberData);
                    } else {
                        lSubscriberData.parseSubscriberRequestInfo(aToken);
                    }

                    // call user defined checkSubscribePermission handler
                    if (!lChannel.getChannelListener().checkSubscribePermission(aConnector, lSubscriberData.getWSRequestInfo(lChannelId))) {
                        failedChannelsList.add(lChannelId);
                        continue;
                    }
                    Subscriber lSubscriber = lSubscriberData.getSubscriber();

                    // Stored ids are lowercase, so "News" counts as a duplicate of an existing
                    // "news".
                    if (lSubscriber.getChannels().contains(lChannelId.toLowerCase())) {
                        failedChannelsList.add(lChannelId);
                        continue;
                    }
                    // Fail if a superchannel is already subscribed
                    if (resolveSubscribedSuperChannel(lSubscriber, lChannelId) != null) {
                        failedChannelsList.add(lChannelId);
                        continue;
                    }

                    lChannel.subscribe(lSubscriber);
                    lSubscriber.addChannel(lChannelId.toLowerCase());
                    subscribedChannelsList.add(lChannelId);
                    // After "news" is added, held ids such as "news.sports" are taken out of the
                    // subscriber's channel list.
                    List subChannelList = resolveSubscribedSubChannel(lSubscriber, lChannelId);
                    if (subChannelList.size() > 0) {
                        lSubscriber.getChannels().removeAll(subChannelList);
                    }
                } catch (ChannelException e) {
                    failedChannelsList.add(lChannelId);
                    continue;
                }
            }
            // The reply reuses the request token retyped as "subscribeTo", carrying the joined
            // succeeded and failed id lists plus a message naming the failures.
            aToken.setType("subscribeTo");
            TokenMap resTokenMap = createResponse(aConnector.getConnectionId(), aToken);
            if (subscribedChannelsList.size() > 0) {
                resTokenMap.setString("channelssubscribedto", CFPage.ArrayToList(subscribedChannelsList));
            }
            if (failedChannelsList.size() > 0) {
                resTokenMap.setString("channelsnotsubscribedto", CFPage.ArrayToList(failedChannelsList));
                resTokenMap.setMessage("Subscription failed for channel(s) '" + CFPage.ArrayToList(failedChannelsList) + "'.");
            }
            sendToken(aConnector, aConnector, resTokenMap);
        }
    }


    /**
     * Handles the "authenticate" token by passing username and password to the application's
     * WebSocket authenticate handler through ChannelUtil.
     */
    private void authenticate(AbstractClientConnection aConnector, TokenMap aToken) {
        try {
            String appName = aToken.getString("appName");

            String lUsername = aToken.getString("username");
            String lPassword = aToken.getString("password");
            // Only the username is checked; a null or empty password is passed on to the handler
            // unchanged.
            if (lUsername == null || lUsername.isEmpty()) {
                sendErrorToken(aConnector, aToken, -1, "Authentication failed. username can't be an empty string");
                return;
            }

            boolean authenticated;
            try {
                authenticated = ChannelUtil.callWSAuthenticateOnAppCFC(aConnector, appName, lUsername, lPassword);
            } catch (ChannelException e) {
                sendErrorToken(aConnector, aToken, APP_ERROR_CODE, "Authentication failed. Check the exception.log for more details");
                return;
            }
            // The outcome is written to the connection info whether true or false, so a failed
            // attempt replaces the result of an earlier one.
            aConnector.getConnectionInfo().put("authenticated", authenticated);
            if (!authenticated) {
                sendErrorToken(aConnector, aToken, -1, "Authentication failed.");
                return;
            }

            //creating token and send response
            TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
            sendToken(aConnector, aConnector, lResponseToken);
        } catch (Throwable e) {
            // Unexpected errors are only logged; the client receives no reply.
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.authenticateError", e.getMessage()));
        }
    }

    /**
     * Handles "subscribe" in a fixed order: validate id, find channel, register subscriber data,
     * ask the listener, compile selectors, reject duplicates and superchannel overlap, then
     * subscribe and reply.
     */
    private void subscribe(AbstractClientConnection aConnector, TokenMap aToken) {
        try {
            if (mLog.isDebugEnabled()) {
                mLog.debug("Processing 'subscribe'...");
            }

            String appName = aToken.getString("appName");
            String lChannelId = aToken.getString("channel");
            if (lChannelId == null || "".equals(lChannelId)) {
                sendErrorToken(aConnector, aToken, -1, "Specify a valid channel ID.");
                return;
            }

            ChannelManager mChannelManager = ChannelManager.getInstance(appName);

            //fetching channel instance
            Channel lChannel = mChannelManager.getChannel(lChannelId, false, true);
            if (lChannel == null) {
                sendErrorToken(aConnector, aToken, -1, "Channel '" + lChannelId + "' doesn't exist or is not running.");
                return;
            }

            // Subscriber data is keyed by connection id and shared across all channels this
            // connection joins in the application.
            SubscriberData lSubscriberData = mChannelManager.getSubscriberData(aConnector.getConnectionId());
            if (lSubscriberData == null) {
                lSubscriberData = new SubscriberData(aConnector, aToken, true);
                mChannelManager.addSubscriberData(lSubscriberData);
            } else {
                lSubscriberData.parseSubscriberRequestInfoSafe(aToken);
            }

            // call user defined checkSubscribePermission handler
            try {
                // A listener veto answers with the request token itself turned into an
                // access-denied token, not with sendErrorToken.
                if (!lChannel.getChannelListener().checkSubscribePermission(aConnector, lSubscriberData.getWSRequestInfo(lChannelId))) {
                    sendToken(aConnector, aConnector, createAccessDenied(aToken));
                    return;
                }
            } catch (ChannelException e) {
                sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.toString());
                errorLogger.error(e.getMessage(), e);
                return;
            }

            // Selectors are compiled only after permission is granted and before the duplicate
            // checks below.
            lSubscriberData.compileSelectorsForChannel(aToken, lChannelId);

            //creating token and send response
            TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);

            Subscriber lSubscriber = lSubscriberData.getSubscriber();
            if (lSubscriber.getChannels().contains(lChannelId.toLowerCase())) {
                sendErrorToken(aConnector, aToken, -1, "Client is already subscribed to channel '" + lChannelId + "'");
                return;
            }
            String tempChannelName;
            // For example, subscribing to "news.sports.live" while holding "news" is refused and
            // the reply names "news".
            if ((tempChannelName = resolveSubscribedSuperChannel(lSubscriber, lChannelId)) != null) {
                sendErrorToken(aConnector, aToken, -1, "Client is already subscribed to superchannel '" + tempChannelName + "'");
                return;
            }

            // make sure the channel is instantiated
            // the above call might create dummy Channel instance in the Channelmanger map
            lChannel = mChannelManager.getChannel(lChannelId, true);
            lChannel.subscribe(lSubscriber);
            lSubscriber.addChannel(lChannelId.toLowerCase());
            // Subscribing to a superchannel absorbs held subchannels: while holding "news.sports",
            // subscribing to "news" drops "news.sports" from the subscriber, unsubscribes it from
            // that channel and removes its request info.
            List<String> subChannelList = resolveSubscribedSubChannel(lSubscriber, lChannelId);
            for (String channelName : subChannelList) {
                lSubscriber.removeChannel(channelName);
                Channel channel = mChannelManager.getChannel(channelName, false);
                channel.unsubscribe(lSubscriber);
                lSubscriberData.removeWSRequestInfo(channelName);
            }
            // The success reply goes out only after all subscription changes are done.
            sendToken(aConnector, aConnector, lResponseToken);
        } catch (Throwable e) {
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.subscribeError", e.getMessage()));
        }
    }

    /**
     * Handles "publish": checks the listener's publish permission, acknowledges the publisher,
     * then broadcasts the data to the channel's subscribers.
     */
    private void publish(AbstractClientConnection aConnector, TokenMap aToken) {
        String lChannelId = null;
        try {
            String appName = aToken.getString("appName");
            ChannelManager mChannelManager = ChannelManager.getInstance(appName);
            lChannelId = aToken.getString("channel");
            //If the "create" is true, then it will create the channel else not
            Channel lChannel = mChannelManager.getChannel(lChannelId, true);
            if (lChannel == null) {
                sendErrorToken(aConnector, aToken, -1, "Channel '" + lChannelId + "' doesn't exist or is not running.");
                return;
            }

            // The permission check sees a header parsed without selectors; the full header, with
            // selectors, is parsed only once permission is granted and is what the broadcast uses.
            ChannelRequestHeader lSafePublisherReqHeader = ChannelUtil.parseRequestHeaderWithoutSelectors(aToken);

            // call user defined checkPublishPermission handler
            try {
                if (!lChannel.getChannelListener().checkPublishPermission(aConnector, lSafePublisherReqHeader)) {
                    sendErrorToken(aConnector, aToken, -1, "Client doesn't have permission to publish on the given channel '" + lChannelId + "'.");
                    return;
                }
            } catch (ChannelException e) {
                sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.toString());
                errorLogger.error(e.getMessage(), e);
                return;
            }


            ChannelRequestHeader lPublisherReqHeader = ChannelUtil.parseRequestHeader(aToken);

            //creating token and send response
            TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
            // The acknowledgement is sent before serialization and broadcast, so a later failure
            // there reaches the publisher as an error after its success reply.
            sendToken(aConnector, aConnector, lResponseToken);

            TokenMap lToken = new TokenMap("data");
            Object lData = aToken.get("data");
            // String data is forwarded as is; any other value, such as a struct or array, is
            // serialized to JSON first.
            if (lData instanceof String) {
                lToken.setString("data", (String) lData);
            } else {
                try {
                    String sData = JSONUtils.serializeJSON(lData);
                    lToken.setString("data", sData);
                } catch (Exception e) {
                    sendErrorToken(aConnector, aToken, APP_ERROR_CODE, RB.getString(ChannelRequestProcessor.class, "MessageSerializationError"));
                    errorLogger.error(e.getMessage(), e);
                    return;
                }
            }
            lToken.setString("ns", "coldfusion.websocket.channels");

            try {
                // The publisher connection is passed along with the header used for broadcasting.
                lChannel.broadcastToken(aConnector, lToken, lPublisherReqHeader);
            } catch (ChannelException e) {
                sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.getMessage());
                errorLogger.error(e.getMessage(), e);
                return;
            }
        } catch (Throwable e) {
            // lChannelId may still be null here if the failure happened before it was read, and
            // the message is built with that value.
            String errorMessage = RB.getString(this, "ChannelRequestProcessor.publishError", e.getMessage(), lChannelId);
            sendErrorToken(aConnector, aToken, APP_ERROR_CODE, errorMessage);
            errorLogger.error(errorMessage);
            return;
        }
    }

    /**
     * The CFC result, already serialized to JSON, replaces the token's data and then goes through
     * the full publish path, including its permission check; a null result publishes nothing and
     * sends no reply.
     */
    private void invokeAndPublish(AbstractClientConnection aConnector, TokenMap aToken) {
        try {
            String lData = invokeCFC(aConnector, aToken);
            if (lData != null) {
                aToken.setString("data", lData);
                publish(aConnector, aToken);
            }
        } catch (ChannelException e) {
            sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.toString());
            errorLogger.error(e.getMessage(), e);
            return;
        } catch (Throwable e) {
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.invokeAndPublishError", e.getMessage()));
        }

    }

    /**
     * Handles "unsubscribe" for the named channel and every subchannel id the subscriber holds
     * under it.
     */
    private void unsubscribe(AbstractClientConnection aConnector, TokenMap aToken) {

        try {
            if (mLog.isDebugEnabled()) {
                mLog.debug("Processing 'unsubscribe'...");
            }

            String appName = aToken.getString("appName");

            String lChannelId = aToken.getString("channel");
            if (lChannelId == null || "".equals(lChannelId)) {
                sendErrorToken(aConnector, aToken, -1, "specify a valid channel ID.");
                return;
            }

            ChannelManager mChannelManager = ChannelManager.getInstance(appName);

            //creating token and send response
            TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);

            Subscriber lSubscriber = mChannelManager.getSubscriber(aConnector.getConnectionId());

            // Unlike subscribe, this lookup has no create flag, so an unknown channel id gives the
            // "doesn't exist" error.
            Channel lChannel = mChannelManager.getChannel(lChannelId);
            if (lSubscriber != null) {
                if (lChannel != null) {
                    lChannel.unsubscribe(lSubscriber);
                    // Only the named channel drops the subscriber; its subchannel ids are removed
                    // from the subscriber's own list.
                    removeChannelAndSubChannelFromSubscriber(lSubscriber, lChannelId);
                } else {
                    sendErrorToken(aConnector, aToken, -1, "Channel '" + lChannelId + "' doesn't exist or is not running.");
                    return;
                }
            } else {
                sendErrorToken(aConnector, aToken, -1, "Client is not subscribed to the channel '" + lChannelId + "'.");
                return;
            }
            sendToken(aConnector, aConnector, lResponseToken);

        } catch (Throwable e) {
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.unsubscribeError", e.getMessage()));
        }
    }

    /**
     * Handles "invoke": the CFC result is returned to the caller as data; a null result sends no
     * reply at all.
     */
    private void invokeAction(AbstractClientConnection aConnector, TokenMap aToken) {

        try {
            String responseBody = invokeCFC(aConnector, aToken);
            if (responseBody != null) {
                TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
                lResponseToken.setString("data", responseBody);
                // The message field copied from the request is dropped, so the reply carries data
                // only.
                lResponseToken.removeMessage();
                sendToken(aConnector, aConnector, lResponseToken);
            }
        } catch (ChannelException e) {
            sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.toString());
            errorLogger.error(e.getMessage(), e);
            return;
        } catch (Throwable e) {
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.invokeError", e.getMessage()));
        }

    }

    /**
     * Replies with the channel's subscriber count, but only to a client subscribed to the channel
     * or to one of its superchannels.
     */
    private void getSubscriberCount(AbstractClientConnection aConnector, TokenMap aToken) {
        try {
            if (mLog.isDebugEnabled()) {
                mLog.debug("Processing 'getSubscriberCount'...");
            }

            String appName = aToken.getString("appName");
            ChannelManager mChannelManager = ChannelManager.getInstance(appName);
            String lChannelId = aToken.getString("channel");

            if (lChannelId == null || lChannelId.length() == 0) {
                sendErrorToken(aConnector, aToken, -1, "Channel can't be an empty string");
                return;
            }

            Channel lChannel = mChannelManager.getChannel(lChannelId, false, true);
            if (lChannel == null) {
                sendErrorToken(aConnector, aToken, -1, "Channel '" + lChannelId + "' doesn't exist or is not running.");
                return;
            }
            Subscriber subscriber = mChannelManager.getSubscriber(aConnector.getConnectionId());

            // For example, a client holding "news" that asks about "news.sports" passes this check
            // through the superchannel and gets the real count; a client holding neither gets 0
            // and an explanatory message.
            if (subscriber == null || (!subscriber.getChannels().contains(lChannelId.toLowerCase()) && resolveSubscribedSuperChannel(subscriber, lChannelId) == null)) {
                TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
                lResponseToken.setString("channel", lChannelId);
                lResponseToken.put("subscriberCount", 0);
                lResponseToken.setMessage("Client is not subscribed to either the channel or its superchannel.");
                sendToken(aConnector, aConnector, lResponseToken);
                return;
            }

            int subscriberCount = WebSocketUtil.getSubscriberCount(appName, lChannelId, true);


            TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
            lResponseToken.setString("channel", lChannelId);
            lResponseToken.put("subscriberCount", subscriberCount);
            sendToken(aConnector, aConnector, lResponseToken);

        } catch (Throwable e) {
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.getSubscriberError", e.getMessage()));
        }
    }

    /**
     * Replies with the display names of the channels this connection holds, an empty list when it
     * holds none.
     */
    private void getSubscriptions(AbstractClientConnection aConnector, TokenMap aToken) {
        try {
            if (mLog.isDebugEnabled()) {
                mLog.debug("Processing 'getSubscriptions'...");
            }

            String appName = aToken.getString("appName");
            ChannelManager mChannelManager = ChannelManager.getInstance(appName);

            Subscriber lSubscriber = mChannelManager.getSubscriber(aConnector.getConnectionId());

            List<String> lSubscriptions = new ArrayList<>();
            if (null != lSubscriber) {
                for (String lChannelId : lSubscriber.getChannels()) {
                    // Stored ids are lowercase, so each is resolved to report the channel's own
                    // name; ids that no longer resolve are left out.
                    Channel lChannel = mChannelManager.getChannel(lChannelId);
                    if (lChannel != null) {
                        lSubscriptions.add(lChannel.getName());
                    }
                }
            }
            TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
            lResponseToken.put("channels", lSubscriptions);

            sendToken(aConnector, aConnector, lResponseToken);

        } catch (Exception e) {
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.getSubscriptionsError", e.getMessage()));
        }
    }

    /**
     * Calls the requested CFC method and returns its result as JSON, or null when the method
     * returns null; ChannelException propagates to the invoke handlers, which turn it into an
     * error token.
     */
    private String invokeCFC(AbstractClientConnection aConnector, TokenMap aToken) {
        String cfcName = aToken.getString("cfcName");
        String cfcMethod = aToken.getString("cfcMethod");
        String referrer = aToken.getString("referrer");

        Object[] args = new Object[0];
        Object mMethodArgs = aToken.get("methodArguments");
        // Arguments are taken only when methodArguments is a list; any other value results in a
        // call with no arguments.
        if (mMethodArgs != null) {
            if (mMethodArgs instanceof List) {
                List mList = (List) mMethodArgs;
                args = mList.toArray();
            }
        }
        String appName = aToken.getString("appName");
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        String lChannelId = aToken.getString("channel");
        ServletContext context = null;
        // The channel is optional; when given, it must resolve (created if absent) and supplies
        // the servlet context, otherwise the context passed on is null.
        if (lChannelId != null) {
            Channel lChannel = mChannelManager.getChannel(lChannelId, true);
            if (lChannel == null) {
                WebSocketUtil.ChannelNotFoundException cnfe = new WebSocketUtil.ChannelNotFoundException(lChannelId);
                throw new ChannelException("Channel '" + lChannelId + "' doesn't exist or is not running.", cnfe);
            } else {
                context = lChannel.getServletContext();
            }
        }

        String responseBody = null;
        try {
            Object returnObj = ChannelUtil.callCFCFunction(context, appName, aConnector, cfcName, cfcMethod, args, referrer);
            if (returnObj != null) {
                responseBody = JSONUtils.serializeJSON(returnObj);
            }
        } finally {
            // This clears per-thread state left by the CFC call, also when it fails, so the next
            // token handled on this thread starts without it.
            NeoTranslator.removeFileCheckThreadLocal();
            FusionContext.setCurrent(null);
        }
        return responseBody;
    }

    /**
     * Removes the given channel and all of its subchannels from the subscriber.
     */
    private void removeChannelAndSubChannelFromSubscriber(Subscriber subscriber, String channelName) {

        if (channelName != null) {
            channelName = channelName.toLowerCase();
            subscriber.removeChannel(channelName);
            channelName += ".";
            // Iterates over a copy so removals through the subscriber do not change the list being
            // walked.
            List<String> tempChannelList = new ArrayList<String>(subscriber.getChannels());
            Iterator<String> itr = tempChannelList.iterator();
            while (itr.hasNext()) {
                String mChannel = itr.next();
                if (mChannel.startsWith(channelName)) {
                    subscriber.removeChannel(mChannel.toLowerCase());
                }
            }
        }
    }

    /**
     * Walks up the dotted name from the nearest ancestor: for "a.b.c" it checks "a.b", then "a",
     * returning the first held one in the caller's casing, or null.
     */
    private String resolveSubscribedSuperChannel(Subscriber subscriber, String channelName) {
        // A name with no dot, or whose only dot is at position 0, has no superchannel and returns
        // null.
        if (channelName.indexOf(".") > 0) {
            String superChannel = channelName.substring(0, channelName.lastIndexOf("."));
            return subscriber.getChannels().contains(superChannel.toLowerCase()) ?
                    superChannel : resolveSubscribedSuperChannel(subscriber, superChannel);
        }
        return null;
    }

    /**
     * Returns the held lowercase ids that start with the lowercased name plus ".", so for "News"
     * held ids "news.sports" and "news.sports.live" both match.
     */
    private List resolveSubscribedSubChannel(Subscriber subscriber, String channelName) {
        channelName = channelName.toLowerCase() + ".";
        List<String> subChannelList = new ArrayList<String>();
        Iterator<String> itr = subscriber.getChannels().iterator();
        while (itr.hasNext()) {
            String mChannel = itr.next();
            if (mChannel.startsWith(channelName)) {
                subChannelList.add(mChannel);
            }
        }
        return subChannelList;
    }


    /* apis delegating to WSTaskProcessor */
    public TokenMap createResponse(String clientId, TokenMap aInToken) {
        return taskProcessor.createResponse(clientId, aInToken);
    }

    public void sendErrorToken(AbstractClientConnection aConnector, TokenMap aInToken, int aErrCode, String aMessage) {
        taskProcessor.sendErrorToken(aConnector, aInToken, aErrCode, aMessage);
    }

    /**
     * Changes the request token itself, setting code -1 and an "Access denied." message, and
     * returns it rather than a new token.
     */
    public TokenMap createAccessDenied(TokenMap aInToken) {
        aInToken.setInteger("code", -1);
        aInToken.put("msg", "Access denied.");
        return aInToken;
    }

    /**
     * Delivers only to aTarget; aSource is accepted for the call shape used throughout this class.
     */
    public void sendToken(AbstractClientConnection aSource, AbstractClientConnection aTarget, TokenMap aToken) {
        taskProcessor.sendToken(aTarget, aToken);
    }
}
