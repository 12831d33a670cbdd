package com.dorvavia.cm.webservice.exception;

import java.util.logging.Level;

/**
 * Unchecked base of the web service errors; WebServiceExceptionMapper answers with its HTTP code and
 * message, logged at its log level.
 */
public abstract class WebServiceException extends RuntimeException {

    public WebServiceException(String message) {
        super(message);
    }

    public abstract int getHttpCode();

    public Level getLogLevel() {
        return Level.FINE;
    }
}
