/*
 * Checked exception for a missing name; callers must catch or declare it, and the constructors
 * forward message and cause unchanged.
 */
package com.dorvavia.metadata.exception;

public class NoNameProvidedException extends Exception
{
    public NoNameProvidedException() {}

    public NoNameProvidedException(String message)
    {
        super(message);
    }

    public NoNameProvidedException(Throwable cause)
    {
        super(cause);
    }

    public NoNameProvidedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
