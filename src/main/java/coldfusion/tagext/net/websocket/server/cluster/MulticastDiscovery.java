package coldfusion.tagext.net.websocket.server.cluster;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

/**
 * Finds the other nodes: each node announces itself to the multicast group with a plain text
 * datagram "NODE_UP node host", and every node hands the announced peer to the cluster manager.
 */
public class MulticastDiscovery {
	private static final String NODE_UP = "NODE_UP";

	private final InetSocketAddress group;
	private MulticastSocket socket;

	public MulticastDiscovery(String groupIp, int port) {
		group = new InetSocketAddress(groupIp, port);
	}

	/** Joins the group and handles node-up datagrams on a daemon thread until the socket is closed. */
	public void startListeningInMessage() {
		try {
			socket = new MulticastSocket(group.getPort());
			socket.joinGroup(group, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Thread listener = new Thread(this::listen, "WebSocket cluster discovery");
		listener.setDaemon(true);
		listener.start();
	}

	private void listen() {
		byte[] buffer = new byte[512];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				if (!socket.isClosed()) {
					CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "MulticastSocketError", group.getPort(), e.getMessage()), e);
				}
				return;
			}
			String[] parts = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split(" ");
			if (parts.length == 3 && NODE_UP.equals(parts[0])) {
				PeerInfo peer = new PeerInfo();
				peer.setNodeName(parts[1]);
				peer.setHostName(parts[2]);
				WebSocketClusterManager.getInstance().addAndAcknowledgeRemotePeer(peer);
			}
		}
	}

	/** Announces peer to the group. */
	public void broadcastNodeUpMessage(PeerInfo peer) {
		byte[] message = (NODE_UP + " " + peer.getNodeName() + " " + peer.getHostName()).getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(message, message.length, group));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Leaves the group and closes the socket, which ends the listening thread. */
	public void stopMulticastSocket() {
		try {
			socket.leaveGroup(group, null);
		} catch (IOException e) {
			CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "MulticastSocketError", group.getPort(), e.getMessage()), e);
		}
		socket.close();
	}
}
