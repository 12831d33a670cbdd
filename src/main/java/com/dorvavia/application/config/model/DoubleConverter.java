/*
 * Converts configuration text to and from Double values, with null mapping to null both ways.
 */
package com.dorvavia.application.config.model;

import com.dorvavia.model.ModelTypeBasic;

public class DoubleConverter implements ModelTypeBasic.StringConverter {

    @Override
    public Object importFromString(String value) {
        if (value == null) {
            return null;
        } else {
            // Malformed text such as "1,5" throws NumberFormatException, while Double.valueOf
            // ignores surrounding whitespace.
            return Double.valueOf(value);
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
