/*
 * Defines the steps a listener takes for an AjaxEvent. triggeredBy says whether it responds to an
 * event, and processEvent handles the event and may return a JSCallback. decode, update and render
 * take part in the request through the shared OrchidContext.
 */
package com.dorvavia.orchid.ajax;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * A listener that takes part in the processing of an {@link AjaxEvent}.
 */
@PublicApi
public interface AjaxEventListener extends AjaxEventListenerInterface
{
    public JSCallback processEvent(OrchidContext oc, AjaxEvent event) throws OrchidException;
    
    public void decode(OrchidContext oc) throws OrchidException;
    
    public void update(OrchidContext oc) throws OrchidException;
    
    public void render(OrchidContext oc) throws OrchidException, IOException;
    
    public boolean triggeredBy(OrchidContext oc, AjaxEvent event);
}
