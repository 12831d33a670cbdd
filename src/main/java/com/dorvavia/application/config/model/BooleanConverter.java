/*
 * Converts configuration text to and from Boolean values, passing null through unchanged in both
 * directions.
 */
package com.dorvavia.application.config.model;

import com.dorvavia.model.ModelTypeBasic;

public class BooleanConverter implements ModelTypeBasic.StringConverter {

    @Override
    public Object importFromString(String value) {
        if (value == null) {
            return null;
        } else {
            // Boolean.valueOf yields true only for "true" in any letter case; text such as "yes",
            // "1" or "" becomes false rather than failing.
            return Boolean.valueOf(value);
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
