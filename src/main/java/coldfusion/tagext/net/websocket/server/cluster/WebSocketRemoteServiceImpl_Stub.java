package coldfusion.tagext.net.websocket.server.cluster;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.List;

public final class WebSocketRemoteServiceImpl_Stub extends RemoteStub implements WebSocketRemoteService
{
  private static final long serialVersionUID = 2L;
  private static Method $method_addPeer_0;
  private static Method $method_getPeers_1;
  private static Method $method_getRemoteServerName_2;
  private static Method $method_invoke_3;
  private static Method $method_numPeers_4;
  private static Method $method_removePeer_5;
  private static Method $method_toStub_6;

  static Class class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService;

  static Class class$coldfusion$tagext$net$websocket$server$cluster$PeerInfo;

  static Class class$coldfusion$tagext$net$websocket$server$cluster$MethodInvocationData;

  static
  {
    try
    {
      $method_addPeer_0 = (class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService != null ? class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService : (class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService = WebSocketRemoteServiceImpl_Stub.loadClass("coldfusion.tagext.net.websocket.server.cluster.WebSocketRemoteService"))).getMethod("addPeer", new Class[] { class$coldfusion$tagext$net$websocket$server$cluster$PeerInfo != null ? 
        class$coldfusion$tagext$net$websocket$server$cluster$PeerInfo : (class$coldfusion$tagext$net$websocket$server$cluster$PeerInfo = loadClass("coldfusion.tagext.net.websocket.server.cluster.PeerInfo")) });
      $method_getPeers_1 = (class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService != null ? class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService : (class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService = WebSocketRemoteServiceImpl_Stub.loadClass("coldfusion.tagext.net.websocket.server.cluster.WebSocketRemoteService"))).getMethod("getPeers", new Class[0]);
      $method_getRemoteServerName_2 = (class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService != null ? class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService : (class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService = WebSocketRemoteServiceImpl_Stub.loadClass("coldfusion.tagext.net.websocket.server.cluster.WebSocketRemoteService"))).getMethod("getRemoteServerName", new Class[0]);
      $method_invoke_3 = (class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService != null ? class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService : (class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService = WebSocketRemoteServiceImpl_Stub.loadClass("coldfusion.tagext.net.websocket.server.cluster.WebSocketRemoteService"))).getMethod("invoke", new Class[] { class$coldfusion$tagext$net$websocket$server$cluster$MethodInvocationData != null ? 
        class$coldfusion$tagext$net$websocket$server$cluster$MethodInvocationData : (class$coldfusion$tagext$net$websocket$server$cluster$MethodInvocationData = loadClass("coldfusion.tagext.net.websocket.server.cluster.MethodInvocationData")) });
      $method_numPeers_4 = (class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService != null ? class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService : (class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService = WebSocketRemoteServiceImpl_Stub.loadClass("coldfusion.tagext.net.websocket.server.cluster.WebSocketRemoteService"))).getMethod("numPeers", new Class[0]);
      $method_removePeer_5 = (class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService != null ? class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService : (class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService = WebSocketRemoteServiceImpl_Stub.loadClass("coldfusion.tagext.net.websocket.server.cluster.WebSocketRemoteService"))).getMethod("removePeer", new Class[] { class$coldfusion$tagext$net$websocket$server$cluster$PeerInfo != null ? 
        class$coldfusion$tagext$net$websocket$server$cluster$PeerInfo : (class$coldfusion$tagext$net$websocket$server$cluster$PeerInfo = loadClass("coldfusion.tagext.net.websocket.server.cluster.PeerInfo")) });
      $method_toStub_6 = (class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService != null ? class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService : (class$coldfusion$tagext$net$websocket$server$cluster$WebSocketRemoteService = WebSocketRemoteServiceImpl_Stub.loadClass("coldfusion.tagext.net.websocket.server.cluster.WebSocketRemoteService"))).getMethod("toStub", new Class[0]);
    } catch (NoSuchMethodException e) {
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }

  public WebSocketRemoteServiceImpl_Stub(RemoteRef ref)
  {
    super(ref);
  }

  public void addPeer(PeerInfo paramPeerInfo)
    throws RemoteException
  {
    try
    {
      this.ref.invoke(this, $method_addPeer_0, new Object[] { paramPeerInfo }, -7808028779373601728L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public List getPeers() throws RemoteException
  {
    try {
      Object localObject = this.ref.invoke(this, $method_getPeers_1, null, 2762227272481678229L);return ((List)localObject);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public String getRemoteServerName() throws RemoteException {
    try {
      Object localObject = this.ref.invoke(this, $method_getRemoteServerName_2, null, 9038091486255654629L);return ((String)localObject);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public Object invoke(MethodInvocationData paramMethodInvocationData) throws RemoteException {
    try {
      Object localObject = this.ref.invoke(this, $method_invoke_3, new Object[] { paramMethodInvocationData }, -9063165899657472096L);return localObject;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public int numPeers() throws RemoteException {
    try {
      Object localObject = this.ref.invoke(this, $method_numPeers_4, null, 6736565850047604099L);return ((Integer)localObject).intValue();
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void removePeer(PeerInfo paramPeerInfo) throws RemoteException {
    try {
      this.ref.invoke(this, $method_removePeer_5, new Object[] { paramPeerInfo }, 3658954067876628276L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public Remote toStub() throws RemoteException {
    try {
      Object localObject = this.ref.invoke(this, $method_toStub_6, null, -2304636231455611435L);return ((Remote)localObject);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
}
