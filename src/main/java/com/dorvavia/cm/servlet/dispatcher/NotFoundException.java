package com.dorvavia.cm.servlet.dispatcher;

/**
 * The requested content or path can't be found; the dispatcher answers it with "not found".
 * Unchecked, so path translation and rendering code can throw it through their own signatures.
 */
public class NotFoundException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public NotFoundException(String message)
    {
        super(message);
    }

    public NotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
