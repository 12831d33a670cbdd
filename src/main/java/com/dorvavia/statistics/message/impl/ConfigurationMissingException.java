/*
 * Thrown by ClientProperties.getConfig() when the properties file cannot be opened or no
 * configuration was loaded, so callers can catch that case apart from other
 * ConfigurationExceptions.
 */
package com.dorvavia.statistics.message.impl;

import com.dorvavia.util.ConfigurationException;

/**
 * Exception thrown when configuration is missing.
 */
public class ConfigurationMissingException extends ConfigurationException {

	public ConfigurationMissingException(String string) {
		super(string);
	}

	public ConfigurationMissingException(String string, Exception e) {
		super(string, e);
	}
}
