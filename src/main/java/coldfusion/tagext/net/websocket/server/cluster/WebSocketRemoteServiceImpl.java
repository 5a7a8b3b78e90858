/*
 * Exposes a cluster node's WebSocket operations to peer nodes over Java RMI. Membership calls
 * (add, remove, count, list peers) and the node-name lookup delegate to the shared
 * WebSocketClusterManager singleton. toStub exports this object once and caches the stub; its
 * incoming arguments are checked by the filter from WebSocketRemoteInputFilter. invoke dispatches
 * a MethodInvocationData to WebSocketUtil and rethrows ApplicationException as RemoteException.
 */
package coldfusion.tagext.net.websocket.server.cluster;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.util.RB;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

import org.apache.log4j.Logger;

public class WebSocketRemoteServiceImpl implements WebSocketRemoteService{

	/**
	 * Taken from the singleton when the object is built; transient keeps it out of Java
	 * serialization of this object.
	 */
	private transient WebSocketClusterManager clusterManager = WebSocketClusterManager.getInstance();
	private WebSocketRemoteService localStub;
	private static Logger logger = Logger.getLogger(WebSocketRemoteServiceImpl.class);


	@Override
	public void addPeer(PeerInfo peer) {
		clusterManager.onAddPeer(peer);
	}

	@Override
	public int numPeers() throws RemoteException {
		return clusterManager.getPeers().size();
	}

	@Override
	public void removePeer(PeerInfo peer) {
		clusterManager.onRemovePeer(peer);
	}

	@Override
	public WebSocketRemoteService toStub(){
		// The export happens once and the stub is reused; if it fails, localStub stays null, null
		// is returned, and the next call tries to export again.
		if (localStub == null) {
			try {
				// Port 0 lets RMI pick any free port.
				localStub = (WebSocketRemoteService) UnicastRemoteObject.exportObject(this, 0, WebSocketRemoteInputFilter.create());
			} catch (NoSuchObjectException nse) {
				CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "StubExportFailedError", nse.getMessage()), nse);
			} catch (Exception e) {
				CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "StubExportFailedError", e.getMessage()), e);
			}
		}
		return localStub;
	}

	@Override
	public String getRemoteServerName() throws RemoteException {
		return clusterManager.getLocalPeerInfo().getNodeName();
    }

	@Override
	public Object invoke(MethodInvocationData methodData) throws RemoteException {
		// Rejected here because the switch below would otherwise fail with a NullPointerException
		// on getMethodType.
		if (methodData == null) {
			throw new RemoteException("Method arguments passed are null");
		}
		switch (methodData.getMethodType()) {
		case MethodInvocationData.PUBLISH_MESSAGE:
			try {
				WebSocketUtil.publishMessage_Remote(methodData.getAppName(), methodData.getChannelName(), 
						methodData.getMessageToPublish(), methodData.getFilterCriteria(), false);
			} catch (ApplicationException e) {
				throw new RemoteException("Error publishing message on remote node", e);
			}
			// after publishing, falls through and returns the clients
		case MethodInvocationData.GET_ALL_CLIENTS:
			try {
				return WebSocketUtil.getAllClients(methodData.getAppName(), methodData.getChannelName(), false);
			} catch (ApplicationException e) {
				throw new RemoteException("Error invoking getAllClients on remote node", e);
			}
		case MethodInvocationData.GET_ALL_CHANNELS:
			try {
				return WebSocketUtil.getAllChannels(methodData.getAppName(), methodData.getChannelName(), false);
			} catch (ApplicationException e) {
				throw new RemoteException("Error invoking getAllChannels on remote node", e);
			}
		case MethodInvocationData.GET_SUBSCRIBER_COUNT:
			try {
				return WebSocketUtil.getSubscriberCount(methodData.getAppName(), methodData.getChannelName(), false);
			} catch (ApplicationException e) {
				throw new RemoteException("Error invoking getSubscriberCount on remote node", e);
			}
		// An unknown method type returns null to the remote caller instead of throwing.
		default: 
			System.out.println("Method name passed is invalid.");
			return null;
		}
	}

	/**
	 * As with every RMI return value, the list is serialized back to the calling node.
	 */
	@Override
	public List getPeers() throws RemoteException {
		return clusterManager.getPeers();
	}
	
}
