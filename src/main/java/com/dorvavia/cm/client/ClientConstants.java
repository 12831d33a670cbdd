package com.dorvavia.cm.client;

/**
 * Defaults for client configuration properties, used when no value is given.
 */
class ClientConstants
{
    
    /** Default value for the memory cache timeout property */
    public static final int DEFAULT_MEMORY_CACHE_TIMEOUT = -1;
   
    /** Default value for the set caller in CM server property */
    public static final boolean DEFAULT_SET_CALLER_IN_CM_SERVER = false;

    /** Default value for the primary view property */
    public static final int DEFAULT_PRIMARY_VIEW = 0;
}
