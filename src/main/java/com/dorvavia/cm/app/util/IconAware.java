package com.dorvavia.cm.app.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Indicates that the widget has an icon.
 */
@PublicApi
@SuppressWarnings("javadoc")
public interface IconAware {
    /**
     * Returns the widget's icon for the requested size.
     */
    public String getIcon(String size);
}
