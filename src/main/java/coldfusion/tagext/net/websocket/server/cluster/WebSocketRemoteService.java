package coldfusion.tagext.net.websocket.server.cluster;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/** The remote interface of a cluster node; exactly the methods of WebSocketRemoteServiceImpl_Stub. */
public interface WebSocketRemoteService extends Remote {
	void addPeer(PeerInfo peer) throws RemoteException;

	List getPeers() throws RemoteException;

	String getRemoteServerName() throws RemoteException;

	Object invoke(MethodInvocationData methodData) throws RemoteException;

	int numPeers() throws RemoteException;

	void removePeer(PeerInfo peer) throws RemoteException;

	Remote toStub() throws RemoteException;
}
