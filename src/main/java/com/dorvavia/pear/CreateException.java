package com.dorvavia.pear;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Exception thrown when config content could not be created.
 *
 */
@PublicApi
public class CreateException extends RuntimeException {
    /**
     * Message-only form; the cause is left null.
     */
    public CreateException(String msg) {
        this(msg, null);
    }

    public CreateException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }
}
