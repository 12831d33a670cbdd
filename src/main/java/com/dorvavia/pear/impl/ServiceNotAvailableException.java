package com.dorvavia.pear.impl;

/**
 * An {@link ApplicationException} telling that a service of the application is not available
 * (for now).
 */
public class ServiceNotAvailableException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public ServiceNotAvailableException(String message) {
        super(message);
    }

    public ServiceNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
