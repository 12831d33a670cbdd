package com.dorvavia.cm.servlet.impl;

/**
 * When the if-match condition fails.
 */
public class PreconditionFailedException
    extends Exception
{
    /**
     * Creates a new instance.
     */
    public PreconditionFailedException(String msg)
    { 
        // The message is the only detail carried; there is no constructor taking a cause.
        super(msg);
    }
}
