package coldfusion.tagext.net.websocket.server.proxy;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One message between the connector and the proxy server: a type byte (1 connect, 2 data,
 * 4 close), then the client id and the message text, each as a 4-byte big-endian length and UTF-8.
 */
public class ProxyMessage {

	private final int type;
	private final String clientId;
	private final String message;

	public ProxyMessage(int type, String clientId, String message) {
		this.type = type;
		this.clientId = clientId;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public String getClientId() {
		return clientId;
	}

	public String getMessage() {
		return message;
	}

	ByteBuffer toBuffer() {
		byte[] id = clientId.getBytes(StandardCharsets.UTF_8);
		byte[] text = message.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buffer = ByteBuffer.allocate(9 + id.length + text.length);
		buffer.put((byte) type).putInt(id.length).put(id).putInt(text.length).put(text);
		return buffer.flip();
	}

	/** Reads the next whole message, or returns null and leaves the buffer as it was when it is not all there yet. */
	static ProxyMessage read(ByteBuffer buffer) {
		int start = buffer.position();
		if (buffer.hasRemaining()) {
			int type = buffer.get() & 0xff;
			String id = readString(buffer);
			String text = id == null ? null : readString(buffer);
			if (text != null) {
				return new ProxyMessage(type, id, text);
			}
		}
		buffer.position(start);
		return null;
	}

	private static String readString(ByteBuffer buffer) {
		if (buffer.remaining() < 4) {
			return null;
		}
		int length = buffer.getInt();
		if (buffer.remaining() < length) {
			return null;
		}
		String value = new String(buffer.array(), buffer.arrayOffset() + buffer.position(), length, StandardCharsets.UTF_8);
		buffer.position(buffer.position() + length);
		return value;
	}
}
