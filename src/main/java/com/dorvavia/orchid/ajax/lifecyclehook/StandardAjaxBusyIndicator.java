package com.dorvavia.orchid.ajax.lifecyclehook;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEventLifecycleHookFactory;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * An ajax lifecycle hook that displays a busy indicator image when an AJAX request is processed.
 * The image is loaded from images/ajax/busy_indicator_big_green.gif.
 *
 */
@PublicApi
public class StandardAjaxBusyIndicator implements AjaxEventLifecycleHookFactory
{
    /**
     * The indicator id and image path are hard-coded, so every caller gets the identical hook
     * string.
     */
    private static final String INDICATOR_LIFECYCLE_HOOK =
        "new IndicatorLifecycleHook('p.std_ajaxIndicator', true, " +
        "\"createImageTop('images/ajax/busy_indicator_big_green.gif')\")";

    /**
     * An eagerly created singleton with no state, shared by all callers through getInstance.
     */
    private static StandardAjaxBusyIndicator self = new StandardAjaxBusyIndicator();

    public String createLifecycleHook()
        throws OrchidException
    {
        return INDICATOR_LIFECYCLE_HOOK;
    }

    public static StandardAjaxBusyIndicator getInstance()
    {
        return self;
    }
}
