/*
 * Argument check that throws IllegalArgumentException naming the parameter when the reference is
 * null.
 */
package com.dorvavia.config;

public class ConfigUtil {

	public static void checkNotNullParam(Object ref, String paramName) throws IllegalArgumentException {

		if (ref == null) {

			throw new IllegalArgumentException("Parameter '" + paramName
					+ "' may not be null.");

		}

	}
}
