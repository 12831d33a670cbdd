package com.dorvavia.pear.impl;

/**
 * Signals that an application, or a component of it, could not be found or used.
 */
public class ApplicationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
