package coldfusion.tagext.net.websocket.messaging;

/**
 * Key and method-name strings shared by the channel messaging code. Changing a value changes the
 * name that is read from incoming tokens or written into connection and subscriber structs, so
 * every reader of that name has to change with it.
 */
public class ChannelConstants
{
    static final String NS_CHANNELS                = "coldfusion.websocket.channels";
    
    // The type of the Cflistener.
    public static String ListenerBaseComponent     = "CFIDE.websocket.ChannelListener";
    // The local scope variable used to get the connection information.
    public static final String VAR_CONNECTIONINFO  = "_cf_connectioninfo";
    //The boolean variable indicating wheather a web socket app is websocket or not.
    public static final String WEBSOCKET_CHANNELS  = "wschannels";
    //The boolean variable indicating wheather a websocket app is channel based or cflistener based.   
    public static final String CFCLISTENER         = "cfclistener";
    //The key present in application.cfc or pageContext to indicate whether
    //an operation that was  already protected with cflogin-like constructs
    //should also be protected on the websocket method invocation.
    public static final String REQUIRE_AUTH_FOR_INVOKE = "wsRequireAuthForInvoke";

    // Method names, required for cfcproxy
    static final String WELCOME                    = "welcome";
    static final String PUBLISH                    = "publish";
    static final String SUBSCRIBE                  = "subscribe";
    static final String UNSUBSCRIBE                = "unsubscribe";
    static final String GET_SUBSCRIBERS            = "getSubscribers";
    static final String GET_SUBSCRIBERS_COUNT      = "getSubscriberCount";
    static final String GET_SUBSCRIPTIONS          = "getSubscriptions";
    static final String INVOKE_AND_PUBLISH         = "invokeAndPublish";
    static final String INVOKE                     = "invoke";
    /**
     * Callback names looked up on listener components. Unlike the proxy method names above, these
     * are all lowercase.
     */
    static final String AUTHENTICATE_METHOD        = "authenticate";
    static final String ALLOWSUBSCRIBE_METHOD      = "allowsubscribe";
    static final String ALLOWPUBLISH_METHOD        = "allowpublish";
    static final String BEFOREPUBLISH_METHOD       = "beforepublish";
    static final String CANSENDMESSAGE_METHOD      = "cansendmessage";
    static final String BEFORESENDMESSAGE_METHOD   = "beforesendmessage";
    static final String AFTERUNSUBSCRIBE_METHOD    = "afterunsubscribe";
    
    // Variable names, required in methods
    public static final String CONNECTIONINFO      = "connectioninfo";
    public static final String DATA                = "data";
    /**
     * Also the token key that ChannelUtil.parseRequestHeader reads the channel name from.
     */
    public static final String CHANNEL             = "channel";
    static final String APPLICATION_NAME           = "appName";
    static final String AUTHKEY                    = "authKey";
    static final String SUBSCRIBETO                = "subscribeTo";
    public static final String NAME                = "name"; 
    public static final String ID                  = "id"; 
    static final String USERNAME                   = "username";
    static final String PASSWORD                   = "password";
    static final String CFC_NAME                   = "cfcName";
    static final String CFC_METHOD_NAME            = "cfcMethod";
    static final String CFC_METHOD_ARGUMENTS       = "methodArguments";
    /**
     * Token key for the options map. Every entry is copied into the subscriber info struct, and
     * its SELECTOR entry, when present, is compiled into a selector expression.
     */
    static final String CUSTOM_OPTIONS             = "customOptions";
    static final String REFERRER                   = "referrer";
    
    // properties, required in connectionInfo
    static final String CHANNEL_NAME               = "channelname";
    public static final String CLIENT_ID           = "clientid";
    static final String PUBLISHER_ID               = "publisherid";
    /**
     * Set to true in the connection info only when a security table exists for the auth key.
     * USERNAME and ROLES are filled at the same time.
     */
    public static final String AUTHENTICATED       = "authenticated";
    /**
     * Stored as one comma-separated string built from the security table's keys, not as an array.
     */
    static final String ROLES                      = "roles";
    
    // property in request header
    static final String SELECTOR                   = "selector";


    //constants used for serializing the subscriberInfo object in cfListener.
    public static final String CONNECTIONTIME        = "connectiontime";
    public static final String SUBSCRIBERINFO        = "subscriberinfo";
    public static final String SUBSCRIBEDCHANNEL     = "subscribedchannel";

    //Keys for the channels a client was and was not subscribed to.
    public static final String CHANNELS_SUBSCRIBEDTO    = "channelssubscribedto";
    public static final String CHANNELS_NOT_SUBSCRIBEDTO= "channelsnotsubscribedto";
}
