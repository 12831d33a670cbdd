/*
 * Declares cache maintenance operations that act on a single content id, along with a switch
 * between connected and disconnected modes. Callers can query the connection state either as a
 * boolean or through a method that throws when the client is disconnected.
 */
package com.dorvavia.cm.client.impl.server2client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.DisconnectedException;

/**
 * Every cache method takes a com.dorvavia.cm ContentId. Only clearPermissionCache and the mode
 * methods declare no checked exception.
 */
public interface CacheControl
{
    public abstract void forceCacheUpdate()
        throws CMException;

    public abstract void removeFromCache(ContentId contentId)
        throws CMException;
    
    public abstract void removeAllAliasesFromCache(ContentId contentId)
        throws CMException;

    public abstract void flushContentVersionIfInCache(ContentId contentId)
        throws CMException;

    public abstract void clearContentVersionIfInCache(ContentId contentId)
        throws CMException;

    public abstract void clearPermissionCache(ContentId contentId);

    public abstract void refreshContentIfInCache(ContentId contentId)
        throws CMException;
    
    public abstract void loadContentVersionIntoCache(ContentId contentId)
        throws CMException;
    
    public abstract void setDisconnectedMode();
    
    public abstract void setConnectedMode();
    
    public abstract boolean isInConnectedMode();
    
    public abstract boolean isCurrentlyConnected(); 
    
    /**
     * Unlike the two boolean queries, this reports a disconnected state by throwing
     * DisconnectedException instead of returning a value.
     */
    public abstract void assertConnected()
        throws DisconnectedException;
}
