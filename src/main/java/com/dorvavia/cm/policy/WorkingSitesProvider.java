package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Provides a list of working site IDs for a user.
 * 
 */
@PublicApi
public interface WorkingSitesProvider
{
    /**
     * Get all working sites that the user described by the user data policy
     * is assigned to work with.
     * 
     * @return the working content IDs or an empty array if 
     * there are no working sites.
     */
    ContentId[] getWorkingSites();
}
