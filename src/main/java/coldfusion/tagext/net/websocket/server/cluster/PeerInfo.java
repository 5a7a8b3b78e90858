package coldfusion.tagext.net.websocket.server.cluster;

/**
 * A node of the cluster: host address and node name, and whether it is this JVM. Neither the flag nor
 * the stub is serialized: a received peer is never the receiver's own JVM, and each node looks the
 * stub up in the peer's registry.
 */
public class PeerInfo implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String hostName;
	private String nodeName;
	private transient boolean localInstance;
	private transient WebSocketRemoteService stub;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public boolean isLocalInstance() {
		return localInstance;
	}

	public void setLocalInstance(boolean localInstance) {
		this.localInstance = localInstance;
	}

	public WebSocketRemoteService getStub() {
		return stub;
	}

	public void setStub(WebSocketRemoteService stub) {
		this.stub = stub;
	}
}
