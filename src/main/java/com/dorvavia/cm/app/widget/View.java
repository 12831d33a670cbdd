package com.dorvavia.cm.app.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Anything shown that can change between renders is refreshed through updateState.
 */
@PublicApi
public interface View
{
    /**
     * All display info that may change between renders must be updated
     */
    public void updateState(OrchidContext oc)
        throws OrchidException;
}
