/*
 * Checked exception carrying a message and an optional cause, raised for application lifecycle
 * states the code rejects.
 */
package com.dorvavia.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Thrown when the application lifecycle seem wrong.
 */
@PublicApi
public class IllegalApplicationStateException extends Exception {
    /**
     * Fixed so serialized forms stay compatible between builds.
     */
    private static final long serialVersionUID = 7404480473774985220L;

    public IllegalApplicationStateException(String message) {
        super(message);
    }

    public IllegalApplicationStateException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
