/*
 * Joins this server to a cluster of WebSocket nodes and forwards publish and query calls to the
 * other nodes over Java RMI. initializeClusterSetting must run first: it records this node (local
 * IP address plus a name built from the service port) as the first entry of peerList and binds its
 * stub in an RMI registry on port 1099. It then starts multicast discovery and announces the node.
 * Discovered peers come in through addAndAcknowledgeRemotePeer, which looks up their stubs and
 * asks them to add this node back. The delegate methods send a MethodInvocationData to each remote
 * peer in peerList and drop peers that refuse connections, while stopCluster asks each peer to
 * remove this node.
 */
package coldfusion.tagext.net.websocket.server.cluster;

import coldfusion.log.CFLogs;
import coldfusion.tagext.net.websocket.WebSocketServiceImpl;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.util.RB;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class WebSocketClusterManager {

    /**
     * With WS_REMOTE_STUB this names each node's registry entry: a service on port 8581 is node
     * "instance_8581", bound as "instance_8581WSRemoteStub".
     */
    private static final String PREFIX_INSTANCE = "instance_";
    private static final String WS_REMOTE_STUB = "WSRemoteStub";

    private static final String MULTICAST_GROUP_IP = "229.0.0.2";
    /**
     * The standard RMI registry port; remote registries are reached with
     * LocateRegistry.getRegistry(host), which uses the same default port.
     */
    private static final int RMI_PORT = 1099;

    private static Logger logger = Logger.getLogger(WebSocketClusterManager.class);

    private static WebSocketClusterManager instance;

    private WebSocketServiceImpl webSocketService;
    private RemoteMethodExecutor executor;
    private MulticastDiscovery discoveryService;
    private WebSocketRemoteServiceImpl remoteService_self;
    /**
     * This node's PeerInfo, marked local. It is also an element of peerList, which is why every
     * peer loop skips local instances.
     */
    private PeerInfo selfNode;

    // Iterated by publishes while discovery adds and removes peers: each iteration sees a snapshot.
    private List<PeerInfo> peerList = new CopyOnWriteArrayList<>();

    public static WebSocketClusterManager getInstance() {
        
        if (instance == null) {
            instance = new WebSocketClusterManager();
        }
        
        return instance;
    }

    /**
     * Needs selfNode to be set. The stub is stored on selfNode even when the binding below then
     * fails.
     */
    private void exportRemoteObjAndStub() {
        Registry registry = getRegistry();

        String bindName = populateRemoteObjectName(selfNode);

        WebSocketRemoteService stub = remoteService_self.toStub();
        selfNode.setStub(stub);

        try {
            // rebind replaces any entry already held under this name. If getRegistry returned
            // null, this throws a NullPointerException, which the generic catch logs.
            registry.rebind(bindName, stub);
        } catch (RemoteException e) {
            CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "NodeStubBindError", bindName, e.getMessage()), e);
        } catch (Exception ex) {
            CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "NodeStubNotBoundedError", ex.getMessage()), ex);
        }
    }

    public void initializeClusterSetting(WebSocketServiceImpl webSocketService) {

        this.webSocketService = webSocketService;
        
        // Order matters: webSocketService must be set before populateInstanceNode, whose node name
        // uses its port, and selfNode must exist before its stub is exported and announced.
        remoteService_self = new WebSocketRemoteServiceImpl();
        populateInstanceNode();
        exportRemoteObjAndStub();

        discoveryService = new MulticastDiscovery(MULTICAST_GROUP_IP, webSocketService.getMulticastPort());
        discoveryService.startListeningInMessage();
        discoveryService.broadcastNodeUpMessage(selfNode);

        executor = new RemoteMethodExecutor();
    }

    public void stopCluster() {

        // Nothing to undo when initializeClusterSetting never ran.
        if (null == discoveryService) {
            return;
        }

        // Stop accepting pings
        discoveryService.stopMulticastSocket();

        // Send remove peer commands to all online nodes                
        Iterator<PeerInfo> itr = peerList.iterator();
        while (itr.hasNext()) {
            PeerInfo peerInfo = itr.next();

            // If peer is this JVM, then skip
            if (peerInfo != null && (!peerInfo.isLocalInstance()) && peerInfo.getStub() != null) {

                try {

                    // Each peer is told separately; a failing peer is logged and the loop moves on
                    // to the next.
                    peerInfo.getStub().removePeer(selfNode);

                } catch (RemoteException ex) {
                    CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionError", "removePeer", selfNode.getHostName(), ex.getMessage()), ex);
                }

            }
        }

    }

    public MulticastDiscovery getDiscoveryService() {
        return discoveryService;
    }

    // ----------- RMI Calls -----------

    /*
     * Publishes the message on all remote peers, one call after another
     */
    public void delegatePublishMessage(String appName, String channel, String message,
            Map filterCriteria) {

        MethodInvocationData methodData = new MethodInvocationData(MethodInvocationData.PUBLISH_MESSAGE, appName, channel);
        methodData.setMessageToPublish(message);
        methodData.setFilterCriteria(filterCriteria);

        // Blocks until every remote peer has handled the publish in turn; there is no result to
        // gather.
        callRemoteNodesSync(methodData);
    }

    public List delegateGetChannels(String appName, String channel) {

        MethodInvocationData methodData = new MethodInvocationData(MethodInvocationData.GET_ALL_CHANNELS, appName, channel);

        // Calls to all peers are started before any result is awaited, so the peers can work at
        // the same time.
        List<Future> futureList = callRemoteNodesAsync(methodData);

        // Get the result of the Futures.
        LinkedList result = new LinkedList();
        // get() waits on each peer in list order with no timeout; a peer that fails or is
        // interrupted adds nothing, and the others are still merged.
        for (Future future : futureList) {
            try {                                
                List list = (List) future.get();

                result.addAll(list);

            } catch (InterruptedException e) {
                CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionErrorNoHost", "GetAllClients", e.getMessage()), e);
            } catch (ExecutionException e) {
                CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionErrorNoHost", "GetAllClients", e.getMessage()), e);
            }
        }

        return result;
    }

    public List delegateGetClients(String appName, String channel) {

        MethodInvocationData methodData = new MethodInvocationData(MethodInvocationData.GET_ALL_CLIENTS, appName, channel);

        List<Future> futureList = callRemoteNodesAsync(methodData);

        // Get the result of the Futures.
        LinkedList result = new LinkedList();
        // Same gathering as delegateGetChannels: lists from reachable peers are concatenated, so
        // duplicates across peers are kept.
        for (Future future : futureList) {
            try {                
                List list = (List) future.get();
                result.addAll(list);

            } catch (InterruptedException e) {
                CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionErrorNoHost", "GetAllClients", e.getMessage()), e);
            } catch (ExecutionException e) {
                CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionErrorNoHost", "GetAllClients", e.getMessage()), e);
            }
        }

        return result;
    }

    public int delegateGetSubscriberCount(String appName, String channel) {

        MethodInvocationData methodData = new MethodInvocationData(MethodInvocationData.GET_SUBSCRIBER_COUNT, appName, channel);

        List<Future> futureList = callRemoteNodesAsync(methodData);
        
        // Get the result of the Futures.
        int totalSubscriberCount = 0;
        for (Future future : futureList) {
            try {
                // The future's value is unboxed to int; with peers answering 3 and 5 and one
                // failing, the total is 8. The local node's own count is not part of it.
                int count = (int) future.get();
                totalSubscriberCount += count;
            } catch (InterruptedException e) {
                CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionErrorNoHost", "GetAllClients", e.getMessage()), e);
            } catch (ExecutionException e) {
                CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionErrorNoHost", "GetAllClients", e.getMessage()), e);
            }
        }

        return totalSubscriberCount;
    }

    /*
     * Iterate over peers and execute provided method     
     * Some peers might be removed if they are unreachable
     */
    private List callRemoteNodesAsync(MethodInvocationData data) {
                
        // Capacity is one less than the list size because the self node is in peerList and is
        // never called.
        ArrayList<Future> futureList = new ArrayList(peerList.size() - 1);
        
        Iterator<PeerInfo> itr = peerList.iterator();
        while (itr.hasNext()) {
            PeerInfo peerInfo = itr.next();
            
            // If peer is this JVM, then skip
            if (peerInfo != null && (!peerInfo.isLocalInstance()) && peerInfo.getStub() != null) {

                try {                    
                                        
                    WebSocketRemoteService stub = peerInfo.getStub();
                    
                    //Publish sync...and Get Async..
                    futureList.add(executor.executeTask(stub, data));

                } catch (ConnectException connEx) {
                    // Remote host is unreachable, drop it from the peer list.
                    peerList.remove(peerInfo);

                } catch (RemoteException ex) {
                    // Other remote failures keep the peer and only leave it out of this call's
                    // results.
                    CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionError", MethodInvocationData.getMethodName(data), peerInfo.getHostName(), ex.getMessage()), ex);
                }
            }
        }
        
        return futureList;
    }

    /*
     * Iterate over peers and execute provided method     
     * Some peers might be removed if they are unreachable  
     */
    private void callRemoteNodesSync(MethodInvocationData data) {

        // Iterate over peers and execute provided method             
        Iterator<PeerInfo> itr = peerList.iterator();
        while (itr.hasNext()) {
            PeerInfo peerInfo = itr.next();

            // If peer is this JVM, then skip
            if (peerInfo != null && (!peerInfo.isLocalInstance()) && peerInfo.getStub() != null) {

                try {
                        // If Method is to publish, there is no async call.
                        WebSocketRemoteService stub = peerInfo.getStub();
                        // invoke blocks, so one slow peer delays the publish to every peer after
                        // it.
                        stub.invoke(data);
                } catch (ConnectException connEx) {
                    // Remote host is unreachable, drop it from the peer list.
                    peerList.remove(peerInfo);

                } catch (RemoteException ex) {
                    // A peer reporting ChannelNotFoundForPublishException is not logged; any other
                    // RemoteException or exception is logged, and in every case the loop goes on.
                    if (!(ex.getCause() instanceof WebSocketUtil.ChannelNotFoundForPublishException)) {
                        CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionError", MethodInvocationData.getMethodName(data), peerInfo.getHostName(), ex.getMessage()), ex);
                    }
                } catch (Exception ex ){
                    CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionError", MethodInvocationData.getMethodName(data), peerInfo.getHostName(), ex.getMessage()), ex);
                }
            }
        }
    }

    public void addAndAcknowledgeRemotePeer(PeerInfo remotePeer) {
        
        // A node hears its own multicast announcement and knows it by the same node name and host.
        if (selfNode.getNodeName().equals(remotePeer.getNodeName()) && selfNode.getHostName().equals(remotePeer.getHostName())) {
            return; // Received ping from same instance, locally avoid processing.
        }
        
        // Add Remote peer to local
        boolean success = onAddPeer(remotePeer);
        
        //If its added successfully, add self node to remote peer as well
        if (success) {
            
            WebSocketRemoteService remoteStub = remotePeer.getStub();

            if (remoteStub != null) {
                try {
                    // Only done when this side actually added the peer, so a peer already present
                    // with the same stub does not cause another addPeer round trip.
                    remoteStub.addPeer(selfNode);
                } catch (RemoteException ex) {
                    CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionError", "addPeer", remotePeer.getHostName(), ex.getMessage()), ex);
                }
            }
            
        }
        
    }

    /**
     * Returns true only when a stub was found in the peer's registry and the peer was stored; any
     * failure is logged and returns false with peerList unchanged.
     */
    public boolean onAddPeer(PeerInfo peerInfo) {

        // If it's already present, return        
        if (isPeerAlreadyPresent(peerInfo)) {
            return false;
        }

        // Lookup for remote stub from provide registry
        Registry registry = getRemoteRegistry(peerInfo.getHostName());

        WebSocketRemoteService remoteStub = null;

        if (registry == null) {
            CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteRegistryNotFoundError", peerInfo.getHostName()));
            return false;
        }

        String serviceName = populateRemoteObjectName(peerInfo);

        try {
            remoteStub = (WebSocketRemoteService) registry.lookup(serviceName);

        } catch (RemoteException e) {
            CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteStubLookupFailedError", serviceName, peerInfo.getHostName(), e.getMessage()), e);
            return false;
        } catch (NotBoundException e) {
            CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteStubNotBoundError", serviceName, peerInfo.getHostName(), e.getMessage()), e);
            return false;
        }

        if (remoteStub == null) {
            CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteStubNullError", serviceName, peerInfo.getHostName()));
            return false;
        }

        // The stub is set before the peer is stored, so the stored entry can be called at once.
        peerInfo.setStub(remoteStub);

        synchronized (peerList) {
            // A received peer has no stub, so a known peer announced again replaces its old entry
            onRemovePeer(peerInfo);
            // Removing and adding under the list's lock keeps one entry per node name and host
            // when two announcements of the same peer are handled at once.
            peerList.add(peerInfo);
        }

        return true;
    }

    /**
     * Removes only the first entry whose node name and host both match, without comparing stubs.
     * Removing inside the for-each is allowed because the loop walks a snapshot of the
     * copy-on-write list.
     */
    public void onRemovePeer(PeerInfo remotePeer) {

        for (PeerInfo peer : peerList) {
            if (peer.getNodeName().equals(remotePeer.getNodeName()) && peer.getHostName().equals(remotePeer.getHostName())) {
                peerList.remove(peer);
                return;
            }
        }

    }

    // ----------- Getters -----------

    public List<PeerInfo> getPeers() {
        // Returns the live list, not a copy, so callers see later adds and removes.
        return peerList;
    }

    public PeerInfo getLocalPeerInfo() {
        return selfNode;
    }

    /*
     * Collect self node information
     */
    private void populateInstanceNode() {

        selfNode = new PeerInfo();

        InetAddress ia = null;

        try {
            ia = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "LocalHostResolutionFailed", e.getMessage()), e);
        }

        // The host name holds the local IP address text, not a DNS name; other nodes pass it to
        // getRemoteRegistry to find this node's registry.
        String hostName = ia.getHostAddress();

        selfNode.setHostName(hostName);
        selfNode.setNodeName(generateNodeName());
        // The local flag is what makes the peer loops skip this entry.
        selfNode.setLocalInstance(true); // Mark it true for self node

        // Taken under the same lock as the remove-and-add in onAddPeer.
        synchronized (peerList) {
            peerList.add(selfNode);
        }
    }

    private boolean isPeerAlreadyPresent(PeerInfo newNode) {

        for (PeerInfo peer : peerList) {
            if (peer.getNodeName().equals(newNode.getNodeName()) && peer.getHostName().equals(newNode.getHostName())) {
                
                // Same host and instance name with a different stub counts as a new peer
                if(peer.getStub() == newNode.getStub()){
                    return true;
                }
                return false;    
            }
        }

        return false;
    }

    private String populateRemoteObjectName(PeerInfo nodeInfo) {
             
        return nodeInfo.getNodeName() + WS_REMOTE_STUB;
    }

    private String generateNodeName() {

        return PREFIX_INSTANCE + webSocketService.getPort();
    }

    private Registry getRegistry() {

        Registry rmiRegistry = null;

        try {
            // Creating fails when a registry already holds port 1099, for example one made by
            // another server on this host, and the existing one is fetched instead. Null is
            // returned only when both fail.
            rmiRegistry = LocateRegistry.createRegistry(RMI_PORT);
        } catch (RemoteException e) {
            try {
                rmiRegistry = LocateRegistry.getRegistry(RMI_PORT);
            } catch (RemoteException ex) {
                CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "LocalRMIRegistryRetrievalFailed", RMI_PORT, ex.getMessage()), ex);
                return null;
                
            }
        }

        return rmiRegistry;
    }

    private Registry getRemoteRegistry(String host) {

        Registry rmiRegistry = null;

        try {
            rmiRegistry = LocateRegistry.getRegistry(host);
        } catch (RemoteException e) {
            CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteRegistryNotFoundError", host, e.getMessage()), e);
            return null;
        }

        return rmiRegistry;
    }

}
