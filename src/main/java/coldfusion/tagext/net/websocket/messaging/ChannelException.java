package coldfusion.tagext.net.websocket.messaging;

/** A failing channel listener function or channel operation. */
public class ChannelException extends RuntimeException {
	public ChannelException(String message) {
		super(message);
	}

	public ChannelException(String message, Throwable cause) {
		super(message, cause);
	}
}
