/*
 * Declares the one setup hook each model receives with its context.
 */
package com.dorvavia.orchid.model;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface OrchidModel {
    public void init(OrchidContext context);

}
