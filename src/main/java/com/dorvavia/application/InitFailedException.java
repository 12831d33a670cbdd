/*
 * Unchecked exception for a failed initialization, carrying a message and optionally the
 * underlying cause.
 */
package com.dorvavia.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Thrown during initialization if something fails.
 */
@PublicApi
public class InitFailedException extends RuntimeException {
    public InitFailedException(String messge) {
        super(messge);
    }

    public InitFailedException(String messge, Throwable e) {
        super(messge, e);
    }
}
