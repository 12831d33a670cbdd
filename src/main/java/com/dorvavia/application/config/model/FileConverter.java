/*
 * Maps configuration text to java.io.File paths and back, keeping null as null.
 */
package com.dorvavia.application.config.model;

import com.dorvavia.model.ModelTypeBasic;

import java.io.File;

public class FileConverter implements ModelTypeBasic.StringConverter {

	@Override
	public Object importFromString(String value) {
		if (value == null) {
			return null;
		} else {
			return new File(value);
		}
	}

	@Override
	public String exportToString(Object value) {
		if (value == null) {
			return null;
		} else {
			// Export expects a File; any other non-null object throws ClassCastException.
			return ((File) value).getPath();
		}
	}

	@Override
	public boolean hasStringExportImportSupport() {
		return true;
	}    
}
