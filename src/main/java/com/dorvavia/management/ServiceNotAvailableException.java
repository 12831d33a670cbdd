package com.dorvavia.management;

/**
 * Signals that a requested service was not available or could not be contacted.
 * See {@link ServiceNotAvailableRuntimeException} for the unchecked variant.
 */
public class ServiceNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceNotAvailableException() {
        super();
    }

    public ServiceNotAvailableException(String msg) {
        super(msg);
    }

    public ServiceNotAvailableException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ServiceNotAvailableException(Throwable cause) {
        super(cause);
    }
}
