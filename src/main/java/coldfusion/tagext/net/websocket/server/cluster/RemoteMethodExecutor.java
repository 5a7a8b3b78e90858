package coldfusion.tagext.net.websocket.server.cluster;

import java.rmi.RemoteException;
import java.util.concurrent.Future;

/** SKELETON (issue 6). */
public class RemoteMethodExecutor {
	public Future executeTask(WebSocketRemoteService stub, MethodInvocationData data) throws RemoteException { throw new UnsupportedOperationException("TODO"); }
}
