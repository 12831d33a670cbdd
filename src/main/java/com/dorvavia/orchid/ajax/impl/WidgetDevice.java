/*
 * Read-only view of one widget's buffered output, placeholder id and renderer data.
 */
package com.dorvavia.orchid.ajax.impl;

public interface WidgetDevice {
    public String getWidgetOutput();

    public String getPlaceholderId();

    public JSWidgetRendererBean getRenderer();
}
