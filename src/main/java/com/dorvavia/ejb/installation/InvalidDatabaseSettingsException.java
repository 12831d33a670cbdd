/*
 * Checked exception for invalid database settings, built with a message and, optionally, the
 * underlying cause that triggered it.
 */
package com.dorvavia.ejb.installation;

public class InvalidDatabaseSettingsException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidDatabaseSettingsException(String message) {
        super(message);
    }

    public InvalidDatabaseSettingsException(String message, Throwable cause) {
        super(message, cause);
    }
}
