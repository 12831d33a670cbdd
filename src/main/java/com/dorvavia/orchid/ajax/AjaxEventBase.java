package com.dorvavia.orchid.ajax;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Base class for use when implementing custom AjaxEvent's.
 */
@PublicApi
public class AjaxEventBase implements AjaxEvent
{
    /**
     * AjaxUtil.getAsJson writes only fields declared on the event's own class. This id is left out
     * for subclasses.
     */
    private String widgetId;
    
    public String getSourceWidgetId()
    {
        return widgetId;
    }

    public void setSourceWidgetId(String widgetId)
    {
        this.widgetId = widgetId;
    }
}
