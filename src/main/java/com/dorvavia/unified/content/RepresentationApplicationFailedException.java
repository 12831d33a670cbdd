/*
 * Unchecked failure carrying an HTTP status code beside the message and cause. Constructors chain
 * toward the two that call super; a missing code defaults to 500 and a missing message to
 * "Internal server error".
 */
package com.dorvavia.unified.content;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class RepresentationApplicationFailedException extends RuntimeException {
    /**
     * Set only by the two base constructors and never by a setter, so it stays fixed after
     * construction.
     */
    private int httpCode;

    public RepresentationApplicationFailedException(int httpCode,
            String errorMessage, Throwable t) {
        super(errorMessage, t);
        this.httpCode = httpCode;
    }

    public RepresentationApplicationFailedException(int httpCode,
            String errorMessage) {
        super(errorMessage);
        this.httpCode = httpCode;
    }

    public RepresentationApplicationFailedException(int httpCode, Throwable t) {
        this(httpCode, "Internal server error", t);
    }

    public RepresentationApplicationFailedException(int httpCode) {
        this(httpCode, "Internal server error");
    }

    public RepresentationApplicationFailedException(String errorMessage,
            Throwable t) {
        this(500, errorMessage, t);
    }

    public RepresentationApplicationFailedException(String errorMessage) {
        this(500, errorMessage);
    }

    public RepresentationApplicationFailedException(Throwable t) {
        this(500, t);
    }

    public RepresentationApplicationFailedException() {
        // Chains through this(500) to the code-and-message constructor, ending with code 500,
        // message "Internal server error" and no cause.
        this(500);
    }

    /**
     * @return the httpCode
     */
    public int getHttpCode() {
        return httpCode;
    }
}
