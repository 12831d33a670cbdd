package com.dorvavia.statistics.thinclient;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Interface that represent a time bin with generic string aggregation values.
 * 
 *
 */
@PublicApi
public interface ThinTimeBin {
    
    /**
     * Returns all field names of this time bin.
     * 
     * @return array of field names.
     */
    public String[] getFieldNames();
    
    /**
     * Returns the value of the field name specified. May return null if no such value registered.
     */
    public String getField(String fieldName);
    
    /**
     * Sets the value for the given field in the time bin.
     * Used internally by the library.
     */
    public void setField(String fieldName, String value);
    
}
