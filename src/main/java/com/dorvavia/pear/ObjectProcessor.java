package com.dorvavia.pear;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * An ObjectProcessor is given remote references to application content objects as they
 * are configured at application startup.
 */
@PublicApi
public interface ObjectProcessor {
    /**
     * @param remoteReference a remote reference to the object
     * @param objectConfig the config section representing that object
     */
    public void processObject(Object remoteReference, ConfigRead objectConfig);
}
