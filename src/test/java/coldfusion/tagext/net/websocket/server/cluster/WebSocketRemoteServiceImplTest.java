/*
 * Calls WebSocketRemoteServiceImpl.invoke directly, the way a peer would over RMI, against a
 * service on port 8592 running the chat application. It also checks the object input filter
 * through a serialisation round trip.
 */
package coldfusion.tagext.net.websocket.server.cluster;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.tagext.net.websocket.TestSupport;

import java.io.*;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The calls a peer makes on this node, run here without the network, and the filter on their arguments. */
class WebSocketRemoteServiceImplTest {
	static WebSocketRemoteServiceImpl node;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		TestSupport.startService(dir, Map.of("port", "8592"));
		TestSupport.startApplication(new chat.Application());
		node = new WebSocketRemoteServiceImpl();
	}

	/**
	 * Every call targets the chat application and carries "hi" as the message to publish, which
	 * only type 1 uses here.
	 */
	static Object invoke(int type, String channel) throws Exception {
		MethodInvocationData data = new MethodInvocationData(type, "chat", channel);
		data.setMessageToPublish("hi");
		return node.invoke(data);
	}

	@Test
	void invokeTypes() throws Exception {
		TestSupport.Client client = TestSupport.connect(8592);
		client.send("subscribe", "channel", "news");
		client.next();
		// Type 1 publishes "hi" and returns the receiving clients. Type 2 returns the same client
		// list, type 3 the channel names, and type 4 the subscriber count, while an unknown type
		// such as 9 gives null.
		List clients = (List) invoke(1, "news");
		assertEquals("hi", client.next().get("data"));
		assertEquals(1, clients.size());
		assertEquals(clients, invoke(2, "news"));
		assertTrue(((List) invoke(3, null)).containsAll(List.of("news", "stocks")));
		assertEquals(1, invoke(4, "news"));
		assertNull(invoke(9, "news"));
		// Both a null argument and an unknown channel surface as RemoteException.
		assertThrows(RemoteException.class, () -> node.invoke(null));
		assertThrows(RemoteException.class, () -> invoke(1, "nochannel"));
	}

	@Test
	void inputFilter() throws Exception {
		MethodInvocationData data = new MethodInvocationData(4, "chat", "news");
		data.setFilterCriteria(Map.of("k", 1));
		assertEquals(Map.of("k", 1), ((MethodInvocationData) read(data)).getFilterCriteria());
		// MethodInvocationData and its map survive the filter, but a File is rejected with
		// InvalidClassException.
		assertThrows(InvalidClassException.class, () -> read(new File("x")));
	}

	/**
	 * The filter is set before readObject, so it sees every class read from the stream.
	 */
	static Object read(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(o);
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		in.setObjectInputFilter(WebSocketRemoteInputFilter.create(null));
		return in.readObject();
	}
}
