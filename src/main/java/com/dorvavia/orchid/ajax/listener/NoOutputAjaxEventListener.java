/*
 * Base listener whose decode, render and update do nothing, so subclasses only supply the event
 * matching and processing methods.
 */
package com.dorvavia.orchid.ajax.listener;

import com.dorvavia.orchid.ajax.AjaxEventListener;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Base class for an AjaxEventListener that uses no output.
 *
 */
@PublicApi
public abstract class NoOutputAjaxEventListener
    implements AjaxEventListener
{
    public void decode(OrchidContext oc)
    {
    }

    public void render(OrchidContext oc)
    {
    }

    public void update(OrchidContext oc)
    {
    }
}
