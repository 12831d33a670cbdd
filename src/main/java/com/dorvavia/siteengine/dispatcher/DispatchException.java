package com.dorvavia.siteengine.dispatcher;

/**
 * Thrown when the site engine cannot dispatch a request to its render target.
 */
public class DispatchException extends Exception {
    private static final long serialVersionUID = 1L;

    public DispatchException(Throwable cause) {
        super(cause);
    }
}
