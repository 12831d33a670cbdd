package com.dorvavia.common.io;

import java.io.IOException;

/**
 * Wrapper class to handle IOExceptions which occured
 * in implementation of e.g. Iterator or any other
 * class which do not ordinarily could throw IOException
 * but it would be nice to do so.
 */
public class RuntimeIOException extends RuntimeException
{
    public RuntimeIOException(IOException ioe) {
        super(ioe);
    }
        
    public RuntimeIOException(String message, IOException ioe) {
        super(message, ioe);
    }

    /**
     * Generate a readable message representation of this
     * exception and it's causing exception.
     */
    @Override
    public String toString() {
        // The cause is appended on its own line so both messages appear when only toString is
        // printed.
        return getClass().getName() + " \"" + getMessage() + "\"" + (getCause() != null ? "\nCaused by: " + getCause() : "");
    }
}
