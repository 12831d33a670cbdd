/*
 * Derives a client identifier from the host's network addresses and records every address it sees
 * as one concatenated string. The constructor keeps any clientId passed in, then calls
 * setHostNetInfo, which may fill in clientId and sets hostNetInfo unless it throws. If clientId is
 * still null after that, construction fails with a RuntimeException. The two getters return the
 * fields exactly as construction left them.
 */
package com.dorvavia.user.server;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.logging.Logger;

public class ClientIdUtil
{
    private final static String CLASS = ClientIdUtil.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Either the value passed to the constructor or one derived from an address; it is non-null
     * once construction succeeds.
     */
    protected String clientId;
    /**
     * Holds every address of every interface, loopback included, joined with no separator, e.g.
     * "10.0.3.7127.0.0.1".
     */
    protected String hostNetInfo;
    
    public ClientIdUtil(String idNetworkPrefix, String idNetworkInterface,
            boolean idIncludesPrefix, String clientId)
    {
        this.clientId = clientId;
        
        setHostNetInfo(idNetworkPrefix, idNetworkInterface, idIncludesPrefix);
                
        if (getClientId() == null)
            throw new RuntimeException("Couldn't derive client id.");
    }
    
    protected void setHostNetInfo(String idNetworkPrefix,
            String idInterface, boolean idIncludesPrefix)
    {
        if (clientId == null && idNetworkPrefix == null && idInterface == null)
        {
            try
            {
                clientId = InetAddress.getLocalHost().getHostAddress();
                clientId = clientId.substring(clientId.lastIndexOf('.') + 1);
            }
            catch (UnknownHostException e)
            {
                throw new RuntimeException("Error getting local host", e);
            }
        }
        
        // An empty prefix makes startsWith true for every address, so the first address on a
        // qualifying interface wins.
        if (idNetworkPrefix == null)
            idNetworkPrefix = "";
        
        Enumeration ifaces = null;
        
        try
        {
            ifaces = NetworkInterface.getNetworkInterfaces();
        }
        catch (SocketException e)
        {
            throw new RuntimeException("Error accessing network info", e);
        }
        
        StringBuffer netInfo = new StringBuffer();
        
        // The enumeration order of interfaces and addresses decides which address becomes the id.
        // The loop keeps going after clientId is set so that hostNetInfo still collects every
        // address.
        while (ifaces.hasMoreElements())
        {
            NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
            
            // Localhost interfaces never qualify. If an interface is
            // explicitly defined, only that one does.
            boolean isIdInterface = !iface.getName().startsWith("lo");
            
            if (idInterface != null && !idInterface.equals(iface.getName()))
                isIdInterface = false;
                
            Enumeration addrs = iface.getInetAddresses();
            
            while (addrs.hasMoreElements())
            {
                InetAddress addr = (InetAddress) addrs.nextElement();

                String hostAddr = addr.getHostAddress();
                
                // The address is appended before the qualification check, so loopback and
                // non-selected interfaces also appear in hostNetInfo.
                netInfo.append(hostAddr);
                
                if (isIdInterface && clientId == null &&
                        hostAddr.startsWith(idNetworkPrefix))
                {
                    if (idIncludesPrefix)
                        clientId = hostAddr;
                    else
                        clientId = hostAddr.substring(idNetworkPrefix.length());
                }
            }
        }
        
        hostNetInfo = netInfo.toString();
    }
    
    public String getClientId()
    {
        return clientId;
    }
    
    public String getHostNetInfo()
    {
        return hostNetInfo;
    }
}
