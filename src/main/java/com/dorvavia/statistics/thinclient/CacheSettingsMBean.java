package com.dorvavia.statistics.thinclient;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * MBean interface for the cache parameters of the dorvavia statistics client.
 *
 */
@PublicApi
public interface CacheSettingsMBean {
    
    /**
     * Returns the time in milliseconds that the caches may be used before
     * doing a new lookup towards the server.
     * @return the time
     */
    public int getRemoteGroupAllowedOldness();
    
    /**
     * Returns the maximum number of groups cached by the ThinManager.
     * @return the maximum
     */
    public int getDefaultMaxGroups();

}
