package com.dorvavia.orchid.ajax;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * OAjaxTrigger inserts the returned text verbatim as a javascript argument. Without a factory it
 * passes null.
 */
@PublicApi
public interface AjaxEventLifecycleHookFactory
{
    /** Create the javascript 'lifecycle hook' passed to the ajax trigger call. */
    public String createLifecycleHook() throws OrchidException;
}
