/*
 * Checked exception for a dimension that cannot be enumerated, so callers must catch or declare
 * it; constructors forward message and cause to Exception.
 */
package com.dorvavia.metadata.exception;

public class DimensionNotEnumerableException extends Exception
{
    public DimensionNotEnumerableException() {}

    public DimensionNotEnumerableException(String message)
    {
        super(message);
    }

    public DimensionNotEnumerableException(Throwable cause)
    {
        super(cause);
    }

    public DimensionNotEnumerableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
