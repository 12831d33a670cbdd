/*
 * Abstract base that leaves init to subclasses; the list and tree models extend it.
 */
package com.dorvavia.orchid.model;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public abstract class OrchidModelImpl implements OrchidModel {

    public abstract void init(OrchidContext context);

}
