/* Stand-in for the host application server's named logs. */
package coldfusion.log;

public class CFLogs {
	public static final Logger SERVER_LOG = new Logger("server");
	public static final Logger WEBSOCKET_LOG = new Logger("websocket");
	public static final Logger WEBSOCKETPROXY_LOG = new Logger("websocketproxy");
	public static final Logger APPLICATION_LOG = new Logger("application");
	public static final Logger SECURITY_LOG = new Logger("security");
}
