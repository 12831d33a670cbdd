package com.dorvavia.cm.webservice.exception;

/**
 * Maps to HTTP 406 Not Acceptable: no requested or allowed content type matches.
 */
public class NotAcceptableException extends WebServiceException {
    public NotAcceptableException(String message) {
        super(message);
    }

    public int getHttpCode() {
        return 406;
    }
}
