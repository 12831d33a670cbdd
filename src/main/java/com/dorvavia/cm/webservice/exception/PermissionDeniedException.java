/*
 * Web service error that carries a caller-given message and maps to HTTP status 403.
 */
package com.dorvavia.cm.webservice.exception;

public class PermissionDeniedException extends WebServiceException {
    public PermissionDeniedException(String message) {
        super(message);
    }

    public int getHttpCode() {
        return 403;
    }
}
