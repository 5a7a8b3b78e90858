package coldfusion.tagext.net.websocket.server.cluster;

/** SKELETON (issue 6). */
public class PeerInfo implements java.io.Serializable {
	public String getHostName() { throw new UnsupportedOperationException("TODO"); }
	public void setHostName(String s) { throw new UnsupportedOperationException("TODO"); }
	public String getNodeName() { throw new UnsupportedOperationException("TODO"); }
	public void setNodeName(String s) { throw new UnsupportedOperationException("TODO"); }
	public boolean isLocalInstance() { throw new UnsupportedOperationException("TODO"); }
	public void setLocalInstance(boolean b) { throw new UnsupportedOperationException("TODO"); }
	public WebSocketRemoteService getStub() { throw new UnsupportedOperationException("TODO"); }
	public void setStub(WebSocketRemoteService s) { throw new UnsupportedOperationException("TODO"); }
}
