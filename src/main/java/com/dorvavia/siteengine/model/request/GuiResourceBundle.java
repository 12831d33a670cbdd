package com.dorvavia.siteengine.model.request;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A generic resource bundle API for retrieving GUI resource texts (labels, 
 * messages etc).
 */
@PublicApi
public interface GuiResourceBundle {
    /**
     * @param key  the key for the desired string
     * @return the GUI resource string for the given key
     */
    String getString(String key);
}
