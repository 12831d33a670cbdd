/*
 * Converts between Class objects and their binary names for string-based model storage. Import
 * trims the text and loads the class, export takes getName, and null passes through both ways
 * unchanged.
 */
package com.dorvavia.application.config.model;

import com.dorvavia.application.config.ConfigurationRuntimeException;
import com.dorvavia.model.ModelTypeBasic;

/**
 * Classes are written as their names and loaded by name through the context class loader.
 */
public class ClassConverter implements ModelTypeBasic.StringConverter {
	@Override
	public Object importFromString(String value) {
		if (value == null) {
			return null;
		}
		value = value.trim();
		try {
			// Passing true runs the class's static initializers when it loads. An unknown name
			// surfaces as an unchecked ConfigurationRuntimeException carrying the trimmed name.
			return Class.forName(value, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new ConfigurationRuntimeException("Invalid class name " + value, e);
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
			return ((Class<?>) value).getName();
		}
	}
}
