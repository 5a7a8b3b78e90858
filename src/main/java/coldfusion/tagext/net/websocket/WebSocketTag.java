package coldfusion.tagext.net.websocket;

import jakarta.servlet.jsp.tagext.TagSupport;

/** SKELETON: page tag (issue 4). */
public class WebSocketTag extends TagSupport {
}
