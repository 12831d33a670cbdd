/*
 * Converts configuration text to and from Long values, with null mapped to null in both
 * directions.
 */
package com.dorvavia.application.config.model;

import com.dorvavia.model.ModelTypeBasic;

public class LongConverter implements ModelTypeBasic.StringConverter {

    @Override
    public Object importFromString(String value) {
        if (value == null) {
            return null;
        } else {
            // Unlike IntConverter this does not trim first, so " 42 " throws
            // NumberFormatException.
            return Long.valueOf(value);
        }
    }    
    
    @Override
    public String exportToString(Object value) {
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }
    
    @Override
    public boolean hasStringExportImportSupport() {
        return true;
    }       

}
