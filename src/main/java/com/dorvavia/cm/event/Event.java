package com.dorvavia.cm.event;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;
import java.util.Map;

@PublicApi
public interface Event extends Serializable {

    /**
     * Returns an optional map of additional String values that hold extra
     * information about the event. The map may be null.
     * 
     * @return the map of additional strings, or null if none exist.
     */
    public Map getAdditionalStrings();
    
}
