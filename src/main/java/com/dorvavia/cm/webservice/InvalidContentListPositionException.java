/*
 * Unchecked exception that carries only a message; callers need not declare it.
 */
package com.dorvavia.cm.webservice;

public class InvalidContentListPositionException
        extends RuntimeException {
    private static final long serialVersionUID = -6852510279180274539L;

    public InvalidContentListPositionException(String message) {
        super(message);
    }
}
