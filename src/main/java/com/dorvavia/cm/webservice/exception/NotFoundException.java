/*
 * Web service error that reports its message with HTTP status 404.
 */
package com.dorvavia.cm.webservice.exception;

public class NotFoundException extends WebServiceException {
    public NotFoundException(String message) {
        super(message);
    }

    public int getHttpCode() {
        return 404;
    }
}
