package com.dorvavia.paywall;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A capability can grant a certain functionality, for example accessing online material, to end users.
 */
@PublicApi
public interface Capability
{
    /**
     * The "red pill" content name of the capability
     */
    String getName()
        throws CMException;

    /**
     * The "blue pill" label of the capability
     */
    String getLabel()
        throws CMException;
}
