package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * The interface which an index strategy must implement if remote access to the index is to
 * be exposed.
 */
@PublicApi
public interface RemoteSearchableStrategy
{
    /**
     * Return the interval for rebinding the index search interface to the RMI Registry.    
     * @return the search interface rebind interval
     */
    public int getRebindInterval();
}
