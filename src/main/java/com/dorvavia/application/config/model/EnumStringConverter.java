/*
 * Converts configuration text into constants of a given enum class by calling that class's static
 * valueOf(String) through reflection, and back by string conversion. The constructor finds and
 * checks the method once, so each import only needs to invoke it. Every failure along the way
 * surfaces as ConfigurationRuntimeException.
 */
package com.dorvavia.application.config.model;

import com.dorvavia.application.config.ConfigurationRuntimeException;
import com.dorvavia.model.ModelTypeBasic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class EnumStringConverter implements ModelTypeBasic.StringConverter {
	/**
	 * Looked up and validated in the constructor, then invoked statically on each import.
	 */
	private Method valueOf;

	public EnumStringConverter(Class<?> enumClass) {
		Method valueOf;

		try {
			valueOf = enumClass.getMethod("valueOf", String.class);
		} catch (SecurityException e) {
			throw new ConfigurationRuntimeException("Invalid enum class, no " +
					"valueOf method found on " + enumClass, e);
		} catch (NoSuchMethodException e) {
			throw new ConfigurationRuntimeException("Invalid enum class, no " +
					"valueOf method found on " + enumClass, e);
		}

		// Requires valueOf to return exactly the given class, not a supertype, so every import
		// yields an instance of that class.
		if (valueOf.getReturnType() != enumClass) {
			throw new ConfigurationRuntimeException(String.format("Invalid " +
					"enum class, valueOf returns %s not %s",
					valueOf.getReturnType(), enumClass));
		}

		if (!Modifier.isPublic(valueOf.getModifiers())) {
			throw new ConfigurationRuntimeException("Invalid " +
					"enum class, valueOf method is not public, " + enumClass);
		}

		if (!Modifier.isStatic(valueOf.getModifiers())) {
			throw new ConfigurationRuntimeException("Invalid " +
					"enum class, valueOf method is not static, " + enumClass);
		}

		this.valueOf = valueOf;
	}

	@Override
	public Object importFromString(String value) {
		if (value == null) {
			return null;
		} else {
			try {
				return valueOf.invoke(null, value);
			} catch (IllegalArgumentException e) {
				throw new ConfigurationRuntimeException("Could not convert " +
						value + " to " + valueOf.getDeclaringClass(), e);
			} catch (IllegalAccessException e) {
				throw new ConfigurationRuntimeException("Could not convert " +
						value + " to " + valueOf.getDeclaringClass(), e);
			} catch (InvocationTargetException e) {
				// Enum.valueOf reports an unknown constant name as IllegalArgumentException, which
				// reflection wraps; for "red" against a class declaring only RED, this branch
				// gives a clearer message and drops the cause.
				if (e.getCause() instanceof IllegalArgumentException) {
					throw new ConfigurationRuntimeException("Invalid enum value"
							+ ", type " + valueOf.getDeclaringClass() +
							" does not declare value '" + value + "'");
				} else {
					throw new ConfigurationRuntimeException("Could not convert "
							+ value + " to " + valueOf.getDeclaringClass(), e);
				}
			}
		}
	}

	@Override
	public String exportToString(Object value) {
		if (value == null) {
			return null;
		} else {
			// String.valueOf uses toString, which for an enum is the constant name unless
			// overridden, matching what valueOf accepts.
			return String.valueOf(value);
		}
	}

	@Override
	public boolean hasStringExportImportSupport() {
		return true;
	}
}
