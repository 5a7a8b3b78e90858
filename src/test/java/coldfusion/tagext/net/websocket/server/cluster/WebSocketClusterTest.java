/*
 * Runs a two-node cluster. This JVM starts node A on port 8593 and launches a child JVM that runs
 * main as node B on 8594; both use multicast port 45577. The test drives B through its stdin and
 * stdout. It waits for both nodes to list each other and checks membership through each peer's RMI
 * stub, then checks that a repeated announcement adds no peer. It then publishes on A to a client
 * of B, reads cluster-wide counts, and finally has B leave the cluster.
 */
package coldfusion.tagext.net.websocket.server.cluster;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import coldfusion.tagext.net.websocket.TestSupport;
import coldfusion.tagext.net.websocket.WebSocketUtil;

import java.io.BufferedReader;
import java.lang.ProcessBuilder.Redirect;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** This JVM is node A (port 8593), a child JVM node B (8594); run in a network namespace with loopback only. */
class WebSocketClusterTest {
	/**
	 * A singleton per JVM: in the test it belongs to A, and in the child process to B.
	 */
	static final WebSocketClusterManager CLUSTER = WebSocketClusterManager.getInstance();

	/** Node B: clusters with a channel "sports" of its own, then stops clustering at the first line on stdin. */
	public static void main(String[] args) throws Exception {
		chat.Application app = new chat.Application();
		// B adds sports, which A lacks, so the cluster-wide channel list shows channels from both
		// nodes.
		app.wschannels = List.of(Map.of("name", "news"), Map.of("name", "sports"));
		node(Path.of(args[0]), "8594", app);
		System.out.println("ready");
		BufferedReader in = new BufferedReader(new java.io.InputStreamReader(System.in));
		// The first line on stdin, sent by the test as "stop", makes B leave the cluster.
		in.readLine();
		CLUSTER.stopCluster();
		System.out.println("stopped");
		// B stays up after leaving until another line arrives; the test never sends one, and ends
		// the process with destroy instead.
		in.readLine();
		System.exit(0);
	}

	static void node(Path dir, String port, chat.Application app) throws Exception {
		// Every node uses the same multicast port, which is how the nodes find each other.
		var service = TestSupport.startService(dir, Map.of("port", port, "multicastPort", "45577"));
		TestSupport.startApplication(app);
		CLUSTER.initializeClusterSetting(service);
	}

	static void await(Process b, String line) throws Exception {
		while (!b.inputReader().readLine().equals(line));
	}

	@Test
	@Timeout(60)
	void twoNodes(@TempDir Path dir) throws Exception {
		// Multicast discovery is confined to loopback here, so the test is skipped on machines
		// with any other interface.
		assumeTrue(NetworkInterface.networkInterfaces().allMatch(i -> i.getName().equals("lo")), "loopback only");
		node(Files.createDirectory(dir.resolve("a")), "8593", new chat.Application());
		Process b = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.rmi.server.hostname=127.0.0.1", "-Djava.net.preferIPv4Stack=true", "-cp",
				System.getProperty("java.class.path"), getClass().getName(),
				Files.createDirectory(dir.resolve("b")).toString()).redirectError(Redirect.INHERIT).start();
		try {
			await(b, "ready");
			// A lists B first, then tells B of itself
			for (int i = 0; i < 50 && (CLUSTER.getPeers().size() < 2 || CLUSTER.getPeers().get(1).getStub().numPeers() < 2); i++)
				Thread.sleep(100);
			assertEquals(2, CLUSTER.getPeers().size());
			for (PeerInfo peer : CLUSTER.getPeers()) { // A and B, each asked over RMI
				assertEquals(2, peer.getStub().numPeers());
				// Node names are "instance_" followed by the node's port.
				assertEquals(Set.of("instance_8593", "instance_8594"), ((List<PeerInfo>) peer.getStub().getPeers())
						.stream().map(PeerInfo::getNodeName).collect(Collectors.toSet()));
			}
			PeerInfo again = new PeerInfo(); // B announces itself again, as a restarted node does
			again.setNodeName("instance_8594");
			again.setHostName(CLUSTER.getLocalPeerInfo().getHostName());
			// Announcing B again under the same node and host name must keep the peer count at 2.
			CLUSTER.addAndAcknowledgeRemotePeer(again);
			assertEquals(2, CLUSTER.getPeers().size());
			TestSupport.Client client = TestSupport.connect(8594);
			client.send("subscribe", "channel", "news");
			client.next();
			// Published on A with the final flag true, the message reaches the client connected to
			// B.
			WebSocketUtil.publishMessage("chat", "news", "hello", null, true);
			assertEquals("hello", client.next().get("data"));
			assertEquals(1, WebSocketUtil.getSubscriberCount("chat", "news", true));
			assertEquals(1, WebSocketUtil.getAllClients("chat", "news", true).size());
			// A's channels come first, then sports from B.
			assertEquals(List.of("news", "stocks", "sports"), WebSocketUtil.getAllChannels("chat", null, true));
			b.outputWriter().write("stop\n");
			b.outputWriter().flush();
			await(b, "stopped");
			// Once B stops clustering, A's peer list shrinks to A alone.
			assertEquals(List.of(CLUSTER.getLocalPeerInfo()), CLUSTER.getPeers());
		} finally {
			b.destroy();
		}
	}
}
