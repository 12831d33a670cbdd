package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * An interface that provides a CMServer. 
 */

@PublicApi
public interface CMServerProvider {
    /**
     * Whether each call returns the same server is up to the implementation.
     */
    CMServer getCMServer();
}
