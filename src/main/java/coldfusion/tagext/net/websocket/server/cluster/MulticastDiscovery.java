package coldfusion.tagext.net.websocket.server.cluster;

/** SKELETON (issue 6). */
public class MulticastDiscovery {
	public MulticastDiscovery(String groupIp, int port) { throw new UnsupportedOperationException("TODO"); }
	public void startListeningInMessage() { throw new UnsupportedOperationException("TODO"); }
	public void broadcastNodeUpMessage(PeerInfo peer) { throw new UnsupportedOperationException("TODO"); }
	public void stopMulticastSocket() { throw new UnsupportedOperationException("TODO"); }
}
