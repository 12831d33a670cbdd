package com.dorvavia.cm.policymvc.impl;

/**
 * Thrown when a method is invoked on a policy instance that does not implement
 * the right interface for it to function.
 */
public class IncompatiblePolicyException extends RuntimeException
{
    /**
     * Unchecked, so it passes through methods that declare no exceptions.
     */
    public IncompatiblePolicyException(String message)
    {
        super(message);
    }
}
