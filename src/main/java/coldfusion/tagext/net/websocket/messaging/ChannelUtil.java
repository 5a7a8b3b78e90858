/*
 * Builds ChannelRequestHeader objects from a channel name and client options, compiling an
 * optional selector expression, and runs CFC functions on behalf of websocket connections. Every
 * CFC call first gets a FusionContext for the current thread: it reuses one that is already
 * current, or creates one backed by dummy request and response objects and leaves it current. It
 * then prepares the symbol table, attaches the application scope when one is tracked, and invokes
 * the component. On the client path, the CFC name and the referrer are turned into a .cfc path,
 * screened for unsafe forms, canonicalized and required to stay under the connection's canonical
 * web root. Failures surface as SecurityException or ChannelException.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.CfmServlet;
import coldfusion.cfc.CFCProxy;
import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.SelectorSecurityValidator;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.ArrayUtil;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.TokenMap;
import coldfusion.util.RB;
import coldfusion.xml.rpc.CFCServlet;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/** 
 * Helper class to parse the channel request header and call the CFC function.
 */
public class ChannelUtil {
  /**
   * Read once at class load, so changing the property later has no effect; Boolean.valueOf treats
   * only a case-insensitive "true" as true, so any other value, including a typo, turns validation
   * off.
   */
  private static final boolean VALIDATE_SELECTORS = Boolean.valueOf(System.getProperty("coldfusion.websocket.selector.validation", "true")).booleanValue();
  /**
   * Dot-separated identifiers, each starting with a letter or underscore: "chat.Listener" matches,
   * while "../x", "a..b", ".a" and anything containing a slash do not.
   */
  private static final Pattern CFC_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
  /**
   * Matches any string that starts with a drive prefix such as "C:", whatever follows it.
   */
  private static final Pattern DRIVE_LETTER_PATTERN = Pattern.compile("^[A-Za-z]:.*");
  private static Logger mLog = Logger.getLogger(ChannelRequestProcessor.class);

  /**
   * The custom options entry is cast to Map, so a token holding some other type there fails with
   * ClassCastException before any parsing happens.
   */
  public static ChannelRequestHeader parseRequestHeader(TokenMap aToken) {
    String mChannelId = aToken.getString(ChannelConstants.CHANNEL);
    Map customOptions = (Map) aToken.get(ChannelConstants.CUSTOM_OPTIONS);

    return parseRequestHeader(mChannelId, customOptions);
  }

  /**
   * Same lookup as parseRequestHeader, but no selector is validated or compiled, so any selector
   * is kept only as a plain entry in the option map.
   */
  public static ChannelRequestHeader parseRequestHeaderWithoutSelectors(TokenMap aToken) {
    String mChannelId = aToken.getString(ChannelConstants.CHANNEL);
    Map customOptions = (Map) aToken.get(ChannelConstants.CUSTOM_OPTIONS);

    return parseRequestHeaderWithoutSelectors(mChannelId, customOptions);
  }

  /**
   * The channel name is stored first and the custom options are copied over it, so an option named
   * "channelname" replaces the real channel name in the resulting map.
   */
  public static ChannelRequestHeader parseRequestHeaderWithoutSelectors(String aChannelName, Map customOptions) {
    ChannelRequestHeader lRequestHeader = new ChannelRequestHeader();
    Struct lSubscriberInfo = new Struct();

    lSubscriberInfo.put(ChannelConstants.CHANNEL_NAME, aChannelName);
    if (customOptions != null) {
      lSubscriberInfo.putAll(customOptions);
    }
    lRequestHeader.setCustomOptionMap(lSubscriberInfo);

    return lRequestHeader;
  }

  /**
   * A null or blank selector is skipped. A ParseException is swallowed, so malformed syntax gets
   * through here and is reported by the compile step in parseRequestHeader instead. Only a
   * selector that parses but is judged unsafe raises SecurityException.
   */
  static void validateSelectorSecurity(String selectorExpression) {
    if (selectorExpression != null && !selectorExpression.trim().isEmpty()) {
      boolean isSafeSelector;
      try {
        isSafeSelector = SelectorSecurityValidator.isSafeSelector(selectorExpression);
      } catch(ParseException pe) {
        // Let the real parser report syntax errors with full context and single error trace.
        return;
      }
      if (!isSafeSelector) {
        throwSelectorSecurity(RB.getString(ChannelUtil.class, "SelectorSecurityErrorGeneric"));
      }
    }
  }

  /**
   * Logs the message together with a hint about the JVM flag, then throws; the exception itself
   * carries only the message.
   */
  private static void throwSelectorSecurity(String errorMessage) {
    mLog.error(errorMessage + " Use jvm flag -Dcoldfusion.websocket.selector.validation=false to disable validation.");
    throw new SecurityException(errorMessage);
  }

  /**
   * Builds the same option map as parseRequestHeaderWithoutSelectors, then handles the selector.
   * Validation, when enabled, runs before compilation, so an unsafe selector is never compiled.
   * The selector option is cast to String, so a non-string value fails with ClassCastException.
   */
  public static ChannelRequestHeader parseRequestHeader(String aChannelName, Map customOptions) {
    ChannelRequestHeader lRequestHeader = new ChannelRequestHeader();
    Struct lSubscriberInfo = new Struct();

    lSubscriberInfo.put(ChannelConstants.CHANNEL_NAME, aChannelName);
    if (customOptions != null) {
      lSubscriberInfo.putAll(customOptions);
    }
    lRequestHeader.setCustomOptionMap(lSubscriberInfo);

    if (customOptions != null) {
      String selectorExpression = (String)customOptions.get(ChannelConstants.SELECTOR);
      if (selectorExpression != null) {
        if (VALIDATE_SELECTORS) {
          validateSelectorSecurity(selectorExpression);
        }
        lRequestHeader.setSelectorExpression(ExprClassLoader.compileStatementForWebSokcet(selectorExpression));
        lRequestHeader.setPropertyResolver(new ChannelscopePropertyResolver());
      }
    }

    return lRequestHeader;
  }

  /**
   * When no FusionContext is current, a temporary one carrying the application name is installed
   * for the security lookup and cleared afterwards; an existing context is left as it is. If the
   * key has no security table, the connection info is left unchanged. Roles are the table's keys
   * joined with commas, for example {admin, user} becomes "admin,user", in the set's iteration
   * order.
   */
  public static void resolveAndSetCFAuthToWSClient(AbstractClientConnection aConnector, String cfAuthkey, String appName) {
    SecurityScopeTracker _securityScopeTracker = SecurityScopeTracker.getInstance();
    FusionContext oldContext = FusionContext.getCurrent();
    if (oldContext == null){
      FusionContext fContext = new FusionContext();
      FusionContext.setCurrent(fContext);
      fContext.setApplicationName(appName);
    }
    SecurityTable sTable = _securityScopeTracker.getSecurity(cfAuthkey);
    if (sTable!= null){
       Struct mConnectionInfo = aConnector.getConnectionInfo();
       mConnectionInfo.put(ChannelConstants.AUTHENTICATED, true);
       mConnectionInfo.put(ChannelConstants.USERNAME, sTable.getUserName());
       Set roleSet = sTable.keySet();
       mConnectionInfo.put(ChannelConstants.ROLES, ArrayUtil.ArrayToList(roleSet, ","));
    }
    if (oldContext == null){
      FusionContext.setCurrent(null);
    }
  }

  /**
   * Arguments reach the application's websocket authenticate handler in the order user name,
   * password, connection info. Any failure inside the try block, including a missing application
   * scope, is logged and rethrown as ChannelException with the original as its cause.
   */
  public static boolean callWSAuthenticateOnAppCFC(AbstractClientConnection aConnector, String appName, String userName, String password)
      throws Throwable {
    ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
    Object[] args = new Object[] {userName, password, aConnector.getConnectionInfo()};

    try {
    // create fusion context; a missing application scope fails here, as a ChannelException
    FusionContext fc = getFusionContext(appName, appScope.getApplicationPath());
    // The symbol table is prepared for a new request before the application scope is placed in it,
    // matching the order used by both callCFCFunction overloads.
    fc.SymTab_initForRequest(true);
    if (appScope != null)
      FusionContext.SymTab_setApplicationScope(appScope);
    fc.setPagePath(appScope.getApplicationPath());

     // The boolean returned by the event invoker is passed back unchanged as the authentication
     // result.
     return appScope.getEventInvoker().onWebsocketAuthenticate(args, fc);
    } catch (Throwable e) {
      mLog.error(e.getMessage(), e);
      throw new ChannelException(RB.getString(ChannelUtil.class, "AuthenticateMethodInvocationError", e.getMessage()), e);
    }
  }


  /**
   * Only on Windows are forward slashes turned into backslashes, so "C:/web/a.cfc" becomes
   * "C:\web\a.cfc"; the doubled escaping in the replacement yields a single backslash. A null path
   * is returned as null.
   */
  private static String sanitizePath(String path) {
    if (path != null && File.separatorChar == '\\')
      path = path.replaceAll("/", "\\\\");
    return path;
  }


  /**
   * Uses a proxy supplied by the caller and holds the caller's lock only around the invoke. Unlike
   * the client-path overload, the call runs with remoting switched off, and the previous flag is
   * restored in the finally block.
   */
  public static Object callCFCFunction(String appName, TemplateProxy proxy, String cfcMethod, String cfcPath, Object args[],
      Lock lock) throws Throwable {
    FusionContext fusionContext = getFusionContext(appName, cfcPath);
    fusionContext.SymTab_initForRequest(true);
    ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
    if (appScope != null)
      FusionContext.SymTab_setApplicationScope(appScope);
    String userName = (String)fusionContext.getSecureUsername();
    String password = (String)fusionContext.getSecurePassword();
    if (userName != null)
      fusionContext.setSecureCredentials(userName, password);
    // The earlier remoting flag is saved so that a context reused from the caller is returned in
    // its original state after the call.
    boolean oldRemoting = fusionContext.isRemoting();
    fusionContext.setIsRemoting(false);

    try {
      lock.lock();
      return proxy.invoke(cfcMethod, args, fusionContext.pageContext);
    }
    finally{
      lock.unlock();
      fusionContext.setIsRemoting(oldRemoting);
    }
  }

  /**
   * A context that is already current keeps its servlet and response, and only the request is
   * swapped for one built from cfcPath. A new context uses mappings, buffers output in an
   * in-memory stream that is never read, and prefers the CFC servlet, falling back to the CFM
   * servlet. In both cases the application name is overwritten, and the context stays current on
   * the thread after return.
   */
  public static FusionContext getFusionContext(String appName, String cfcPath) {
    FusionContext fusionContext = FusionContext.getCurrent();
    DummyHttpServletRequest request = new DummyHttpServletRequest(sanitizePath(cfcPath));
    ServletContext servletContext = ServiceFactory.getWebsocketService().getServletContext();

    if (fusionContext == null) {
      fusionContext = new FusionContext();
      FusionContext.setCurrent(fusionContext);
      fusionContext.setUseMappings(true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DummyHttpServletResponse response = new DummyHttpServletResponse(baos);
      Object cfcServlet = CFCServlet.getCFCServlet();
      if (cfcServlet == null)
        cfcServlet = CfmServlet.getCfmServlet();
      fusionContext.setServletObjects(servletContext, (Servlet)cfcServlet, request,
          (ServletResponse) (Object) response);
    } else {
      fusionContext.setServletObjects(servletContext, fusionContext.getServlet(), request, fusionContext.getResponse());
    }

    fusionContext.setApplicationName(appName);
    return fusionContext;
  }

  /**
   * A null servlet context falls back to the websocket service's context. A missing referrer
   * defaults to "/", so the page path becomes the canonical web root itself. The proxy is built
   * from the dotted cfcPath, not from the resolved file path. Because the last catch takes every
   * Throwable, a SecurityException from path checks is also reported as a CFC invocation error.
   */
  public static Object callCFCFunction(ServletContext aServletContext, String appName,
      AbstractClientConnection  clientConnection, String cfcPath, String cfcMethod, Object args[], String referrer) {
    ServletContext lServletContext = aServletContext;
    if(lServletContext == null)
      lServletContext = ServiceFactory.getWebsocketService().getServletContext();
    try {
      FusionContext fusionContext = getFusionContext(lServletContext, appName, clientConnection, cfcPath, referrer);
      // Initialize the fusion context for request
      fusionContext.SymTab_initForRequest(true);
      
      ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
      if (appScope != null)
        FusionContext.SymTab_setApplicationScope(appScope);
      
      if(referrer == null)
        referrer = "/";
      String baseTemplatePath = resolveRealPath(clientConnection.getWebRootPath(), referrer);
      fusionContext.setPagePath(baseTemplatePath);
      WebSocketUtil.getWSThreadContext().setBaseTemplatePath(baseTemplatePath);
      //Setting the webscoketClientId.
      FusionContext.getCurrent().setWsClientId(clientConnection.getConnectionId());
      
      boolean oldRemoting = fusionContext.isRemoting();
      // Mark this call as a remoting call.
      fusionContext.setIsRemoting(true);
      try {
        CFCProxy cfcproxy = new CFCProxy(cfcPath, true);
        // Keep the output written by the CFC method from being flushed to the client.
        cfcproxy.setAutoFlush(false);
        return cfcproxy.invoke(cfcMethod, args);
      } finally {
        fusionContext.setIsRemoting(oldRemoting);
      }
    } catch (CfJspPage.NoSuchTemplateException invalidTemplateException) {
      throw new ChannelException(RB.getString(ChannelUtil.class, "NoSuchTemplateException", cfcPath), invalidTemplateException);
    } catch (TemplateProxy.InvalidMethodNameException invalidFunctionException) {
      throw new ChannelException(RB.getString(ChannelUtil.class, "InvalidFunctionException", cfcMethod, cfcPath), invalidFunctionException);
    } catch (TemplateProxy.InvalidRemoteAccessException ex) {
      throw new ChannelException(RB.getString(ChannelUtil.class, "InvalidRemoteAccessException", cfcMethod, cfcPath), ex);
    } catch (Throwable e) {
      throw new ChannelException(RB.getString(ChannelUtil.class, "CFCInvocationError", cfcMethod, cfcPath), e);
    }
  }

  /**
   * A new context does not use mappings, unlike the other overload, and gets its page path and
   * request path from files under the canonical web root. For referrer "/app/index.cfm" and
   * cfcPath "chat.Listener", the request path becomes webroot/app/chat/Listener.cfc. A reused
   * context only gets a new request; its page path is set by the caller.
   */
  public static FusionContext getFusionContext(ServletContext aServletContext, String appName, AbstractClientConnection clientConnection,
      String cfcPath, String referrer) {
    FusionContext fusionContext = FusionContext.getCurrent();

    if (fusionContext == null) {
      fusionContext = new FusionContext();
      FusionContext.setCurrent(fusionContext);
      fusionContext.setUseMappings(false);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DummyHttpServletResponse response = new DummyHttpServletResponse(baos);
      Object cfcServlet = CFCServlet.getCFCServlet();
      if(referrer == null)
        referrer = "/";
      File webRootDir = canonicalizeWebRoot(clientConnection.getWebRootPath());
      fusionContext.setPagePath(resolveRealPath(webRootDir, referrer));
      if (cfcServlet == null)
        cfcServlet = CfmServlet.getCfmServlet();
      cfcPath = resolveCfcUriPath(referrer, cfcPath);
      fusionContext.application = aServletContext;
      String cfcFilePath = resolveRealPath(webRootDir, cfcPath);
      fusionContext.setServletObjects(aServletContext, (Servlet)cfcServlet, new DummyHttpServletRequest(sanitizePath(cfcFilePath)),
              (ServletResponse) (Object) response);
    } else {
      cfcPath = resolveCfcUriPath(referrer, cfcPath);
      String cfcFilePath = resolveRealPath(clientConnection.getWebRootPath(), cfcPath);
      DummyHttpServletRequest request = new DummyHttpServletRequest(sanitizePath(cfcFilePath));
      fusionContext.setServletObjects(aServletContext, fusionContext.getServlet(), request, fusionContext.getResponse());
    }

    fusionContext.setApplicationName(appName);
    return fusionContext;
  }

  /**
   * The name is validated before use, so dots are the only separators it can add. For referrer
   * "/app/index.cfm" and name "comp.Chat", the normalized form is "app/index.cfm", the last slash
   * is at index 3, and the result is "app/comp/Chat.cfc". Referrer "/" normalizes to "", which has
   * no slash, giving "comp/Chat.cfc".
   */
  private static String resolveCfcUriPath(String referrer, String cfcName) {
    if(referrer == null)
      referrer = "/";
    validateCfcName(cfcName);
    String normalizedReferrer = normalizeWebRootRelativePath(referrer);
    int lastSlashIndex = normalizedReferrer.lastIndexOf('/');
    String referrerDirectory = lastSlashIndex >= 0 ? normalizedReferrer.substring(0, lastSlashIndex + 1) : "";
    return referrerDirectory + cfcName.replace('.', '/') + ".cfc";
  }

  /**
   * A null name, or one that does not match CFC_NAME_PATTERN in full, raises SecurityException.
   */
  private static void validateCfcName(String cfcName) {
    if (cfcName == null || !CFC_NAME_PATTERN.matcher(cfcName).matches())
      throw new SecurityException(RB.getString(ChannelUtil.class, "InvalidCFCName"));
  }

  private static String resolveRealPath(String webRoot, String uriPath) {
    return resolveRealPath(canonicalizeWebRoot(webRoot), uriPath);
  }

  /**
   * Canonicalizing resolves symbolic links and redundant segments, so the later prefix test
   * compares real locations. A blank root, a root that is not a directory, or an I/O failure
   * during canonicalization all raise the same SecurityException.
   */
  private static File canonicalizeWebRoot(String webRoot) {
    if (webRoot == null || webRoot.trim().isEmpty())
      throw new SecurityException(RB.getString(ChannelUtil.class, "InvalidWebRoot"));
    try {
      File webRootDir = new File(webRoot).getCanonicalFile();
      if (!webRootDir.isDirectory())
        throw new SecurityException(RB.getString(ChannelUtil.class, "InvalidWebRoot"));
      return webRootDir;
    } catch (IOException e) {
      throw new SecurityException(RB.getString(ChannelUtil.class, "InvalidWebRoot"), e);
    }
  }

  /**
   * Path.startsWith compares whole name elements, so a root of "/web" does not count as a prefix
   * of "/webroot/x". The resolved file is canonicalized too, so a link that points outside the
   * root is rejected. An empty relative path resolves to the root itself and is accepted. Every
   * rejection raises SecurityException.
   */
  private static String resolveRealPath(File webRootDir, String uriPath) {
    String relativePath = normalizeWebRootRelativePath(uriPath);
    try {
      File resolvedFile = new File(webRootDir, relativePath).getCanonicalFile();
      Path webRootPath = webRootDir.toPath();
      Path resolvedPath = resolvedFile.toPath();
      if (resolvedPath.startsWith(webRootPath))
        return resolvedFile.getPath();
    } catch (InvalidPathException e) {
      throw new SecurityException(RB.getString(ChannelUtil.class, "InvalidWebSocketPath"), e);
    } catch (IOException e) {
      throw new SecurityException(RB.getString(ChannelUtil.class, "InvalidWebSocketPath"), e);
    }
    throw new SecurityException(RB.getString(ChannelUtil.class, "InvalidWebSocketPath"));
  }

  /**
   * Null yields "". The "//" test runs before leading slashes are stripped, so "//host/x" is
   * rejected while "/x" becomes "x". Empty and "." segments are allowed: "/a/./b//c.cfm" returns
   * "a/./b//c.cfm". Any ".." segment fails, as in "/a/../b".
   */
  private static String normalizeWebRootRelativePath(String uriPath) {
    if (uriPath == null)
      return "";
    String normalizedPath = uriPath.trim();
    if (normalizedPath.indexOf('\0') >= 0 || normalizedPath.contains("://") || normalizedPath.startsWith("//")
        || normalizedPath.indexOf('\\') >= 0 || DRIVE_LETTER_PATTERN.matcher(normalizedPath).matches()) {
      throw new SecurityException(RB.getString(ChannelUtil.class, "InvalidWebSocketPath"));
    }
    while (normalizedPath.startsWith("/"))
      normalizedPath = normalizedPath.substring(1);
    String[] pathSegments = normalizedPath.split("/");
    for (String pathSegment : pathSegments) {
      if ("..".equals(pathSegment))
        throw new SecurityException(RB.getString(ChannelUtil.class, "InvalidWebSocketPath"));
    }
    return normalizedPath;
  }

}
