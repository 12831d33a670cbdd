/*
 * Unchecked signal that pptool should stop with status 1. main prints its message when one is
 * present, so the no-argument form is used after the error has already been written to the error
 * stream.
 */
package com.dorvavia.pptool;

public class PpToolSystemExitException extends RuntimeException
{
    public PpToolSystemExitException()
    {
    }

    public PpToolSystemExitException(String message)
    {
        super(message);
    }

    public PpToolSystemExitException(String message, Exception e)
    {
        super(message, e);
    }
}
