/*
 * Converts configuration text to and from Integer values, with null staying null.
 */
package com.dorvavia.application.config.model;

import com.dorvavia.model.ModelTypeBasic;

public class IntConverter implements ModelTypeBasic.StringConverter {
	@Override
	public Object importFromString(String value) {
		if (value == null) {
			return null;
		} else {
			// Trimming lets padded text such as " 42 " parse as 42; Integer.valueOf itself rejects
			// surrounding spaces.
			value = value.trim();
			
			return Integer.valueOf(value);
		}
	}

    @Override
    public boolean hasStringExportImportSupport() {
        return true;
    }

    @Override
    public String exportToString(Object value) {
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }    
}
