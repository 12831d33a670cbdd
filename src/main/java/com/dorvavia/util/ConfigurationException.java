/*
 * A checked exception carrying a message and, through the second constructor, the exception that
 * caused it.
 */
package com.dorvavia.util;

/**
 * Signals a missing or faulty configuration.
 */
public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
