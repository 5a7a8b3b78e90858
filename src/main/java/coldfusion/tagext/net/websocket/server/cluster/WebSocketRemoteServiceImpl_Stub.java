/*
 * Client-side proxy for WebSocketRemoteService that forwards each interface call to another
 * cluster node through Java RMI. The static block resolves each interface Method once, when the
 * class loads. Each method then passes its cached Method, an argument array (null when there are
 * none) and a fixed hash to the RemoteRef held by RemoteStub, and casts the Object that comes
 * back. All seven methods map exceptions the same way: runtime and remote exceptions pass through
 * unchanged, and any other checked exception is wrapped in UnexpectedException.
 */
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
  /**
   * Cached reflective handles, one per remote method, written only by the static block and read
   * only by the matching forwarding method.
   */
  private static Method $method_addPeer_0;
  private static Method $method_getPeers_1;
  private static Method $method_getRemoteServerName_2;
  private static Method $method_invoke_3;
  private static Method $method_numPeers_4;
  private static Method $method_removePeer_5;
  private static Method $method_toStub_6;

  static
  {
    try
    {
      $method_addPeer_0 = WebSocketRemoteService.class.getMethod("addPeer", new Class[] { PeerInfo.class });
      $method_getPeers_1 = WebSocketRemoteService.class.getMethod("getPeers", new Class[0]);
      $method_getRemoteServerName_2 = WebSocketRemoteService.class.getMethod("getRemoteServerName", new Class[0]);
      $method_invoke_3 = WebSocketRemoteService.class.getMethod("invoke", new Class[] { MethodInvocationData.class });
      $method_numPeers_4 = WebSocketRemoteService.class.getMethod("numPeers", new Class[0]);
      $method_removePeer_5 = WebSocketRemoteService.class.getMethod("removePeer", new Class[] { PeerInfo.class });
      $method_toStub_6 = WebSocketRemoteService.class.getMethod("toStub", new Class[0]);
    } catch (NoSuchMethodException e) {
      // A missing interface method makes class initialization fail with an Error, so no stub can
      // exist whose Method fields are null.
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }

  public WebSocketRemoteServiceImpl_Stub(RemoteRef ref)
  {
    // RemoteStub keeps this reference in the inherited ref field, which every forwarding call
    // below uses.
    super(ref);
  }

  public void addPeer(PeerInfo peer)
    throws RemoteException
  {
    try
    {
      // The long argument is the method hash that RemoteRef.invoke takes to pick the method on the
      // receiving side, so it has to agree with the server's view of the same interface.
      this.ref.invoke(this, $method_addPeer_0, new Object[] { peer }, -7808028779373601728L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      // Only checked exceptions outside the declared throws clause reach this branch;
      // UnexpectedException is itself a RemoteException, so the method still throws only what it
      // declares.
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public List getPeers() throws RemoteException
  {
    try {
      // With no arguments, null is passed in place of an empty array, and the raw List result is
      // cast without any element type check.
      return (List) this.ref.invoke(this, $method_getPeers_1, null, 2762227272481678229L);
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
      return (String) this.ref.invoke(this, $method_getRemoteServerName_2, null, 9038091486255654629L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public Object invoke(MethodInvocationData methodData) throws RemoteException {
    try {
      return this.ref.invoke(this, $method_invoke_3, new Object[] { methodData }, -9063165899657472096L);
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
      // The remote int comes back boxed as an Integer and is unboxed here.
      return ((Integer) this.ref.invoke(this, $method_numPeers_4, null, 6736565850047604099L)).intValue();
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void removePeer(PeerInfo peer) throws RemoteException {
    try {
      this.ref.invoke(this, $method_removePeer_5, new Object[] { peer }, 3658954067876628276L);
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
      return (Remote) this.ref.invoke(this, $method_toStub_6, null, -2304636231455611435L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
}
