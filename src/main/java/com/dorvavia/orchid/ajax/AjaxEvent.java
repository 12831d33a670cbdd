/*
 * Serializable ajax event that records the id of the widget that raised it.
 */
package com.dorvavia.orchid.ajax;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;

@PublicApi
public interface AjaxEvent extends Serializable
{
    public String getSourceWidgetId();
    public void setSourceWidgetId(String widgetId);
}
