/*
 * Unchecked exception that carries only a caller-supplied message, nothing more.
 */
package com.dorvavia.pptool;

public class UnknownCommandException extends RuntimeException {

    public UnknownCommandException(String message) {
        super(message);
    }

}
