/*
 * Declares how an owner exposes, replaces and creates its model, with an extra getter that takes a
 * context.
 */
package com.dorvavia.orchid.model;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ModelOwner {

    public OrchidModel getModel();

    public OrchidModel getModel(OrchidContext context);

    public void setModel(OrchidModel model);

    public OrchidModel createModel();
}
