package coldfusion.tagext.net.websocket.server.cluster;

import java.rmi.RemoteException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Runs remote invocations on a thread pool, so that several peers are asked at once. */
public class RemoteMethodExecutor {
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "WebSocket cluster call");
		t.setDaemon(true);
		return t;
	});

	/** Runs stub.invoke(data) on the pool; the Future holds its result or its RemoteException. */
	public Future executeTask(WebSocketRemoteService stub, MethodInvocationData data) throws RemoteException {
		return pool.submit(() -> stub.invoke(data));
	}
}
