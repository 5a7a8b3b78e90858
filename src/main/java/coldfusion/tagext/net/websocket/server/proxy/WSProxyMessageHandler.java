/*
 * Runs as a background thread that drains batches of proxy messages queued by WSProxyServer and
 * applies them to the connection registries. A type 1 message registers a new
 * ClientProxyConnection. Type 2 passes the message text to the task processor. Type 4 reports the
 * close and removes the client from both ClientConnectionManager and WSProxyConnectionManager.
 * Types not listed fall through the switch and are ignored.
 */
package coldfusion.tagext.net.websocket.server.proxy;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

public class WSProxyMessageHandler extends Thread
{
    ArrayBlockingQueue<ArrayList<ProxyMessage>> bufferQ = WSProxyServer.receivedBuffers;
    
    String incompletePreviousMessage;
    
    
    @Override
    public void run()
    {
        try
        {
            while(true)
            {
                // take blocks until a batch is queued; the loop ends only through an interrupt,
                // which surfaces while waiting here.
                ArrayList<ProxyMessage> receivedBuffer = bufferQ.take();
                processMessage(receivedBuffer);
            }
        }
        catch (InterruptedException e)
        {
            // interrupted: stop handling messages
        }
    }
    
    void processMessage(ArrayList<ProxyMessage> msgObjs)
    {
        ClientProxyConnection proxyConnectionObj;
        
        try{
        for(int i=0;i<msgObjs.size();i++)
        {
            ProxyMessage msgObj = msgObjs.get(i);
            try{
            switch(msgObj.getType())
            {
            case 1:     //new WS Connection request
                proxyConnectionObj = new ClientProxyConnection(msgObj.getClientId());
                ClientConnectionManager.addClientConnection(proxyConnectionObj);
                break;
                
            case 2:     //WS Data message
                // The cast assumes any connection under this id is a ClientProxyConnection. A
                // mismatch throws and drops this message.
                proxyConnectionObj = (ClientProxyConnection)ClientConnectionManager.getClientConnection(msgObj.getClientId());
                // Data for a client id with no registered connection is dropped silently.
                if(proxyConnectionObj!=null)
                {
                	WSTaskProcessor.getTaskProcessor().processWebSocketRequest(proxyConnectionObj,msgObj.getMessage());
                }
                break;
                
            case 4:     //WS connection closed
                
                proxyConnectionObj = (ClientProxyConnection)ClientConnectionManager.getClientConnection(msgObj.getClientId());
                if(proxyConnectionObj!=null)
                {
                    // The processor is notified before the connection is removed from either
                    // registry.
                    WSTaskProcessor.getTaskProcessor().connectionClosed(proxyConnectionObj);
                    ClientConnectionManager.removeClientConnection(proxyConnectionObj.getConnectionId());
                    WSProxyConnectionManager.getInstance().removeClientConnection(msgObj.getClientId());
                }
                break;
            }
            }catch(Exception e)
            {
                // this message is dropped; the rest of the batch is still handled
                CFLogs.WEBSOCKETPROXY_LOG.error("Could not handle the message of WebSocket client " + msgObj.getClientId(), e);
            }
        }
        }finally{
            // Clears this thread's current FusionContext after every batch, even one that threw,
            // so no context left on the thread carries over into the next batch.
            FusionContext.setCurrent(null);
        }
    }
}
