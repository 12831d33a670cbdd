package com.dorvavia.cm.webservice.exceptionhandler;

/**
 * Checked exception for a request method the resource does not support; answered with 405 and
 * the allowed methods as the Allow header.
 */
@SuppressWarnings("serial")
public class MethodNotAllowedException extends Exception {

    private final String allowedMethods;

    public MethodNotAllowedException(String message, String allowedMethods) {
        super(message);
        this.allowedMethods = allowedMethods;
    }

    public String getAllowedMethods() {
        return allowedMethods;
    }
}
