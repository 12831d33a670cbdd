package com.dorvavia.orchid.ajax;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Supplies a javascript function that is appended to the ajax trigger call
 * to check whether the trigger should fire.
 */
@PublicApi
public interface AjaxEventTriggerControllerFactory
{
    /**
     * OAjaxTrigger appends the returned text unchanged as the last argument of each trigger call.
     */
    public String getCheckTriggerFunction();
}
