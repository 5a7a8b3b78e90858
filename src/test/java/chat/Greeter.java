package chat;

import coldfusion.tagext.net.websocket.WebSocketUtil;

/** greet(name); records the thread's web root and base template path during the call. */
public class Greeter {
	public static String context;

	public String greet(String name) {
		WebSocketUtil.WebSocketContext c = WebSocketUtil.getWSThreadContext();
		context = c.getWebRootPath() + "|" + c.getBaseTemplatePath();
		return "Hello, " + name;
	}
}
