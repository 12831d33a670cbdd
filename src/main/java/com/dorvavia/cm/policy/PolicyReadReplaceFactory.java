package com.dorvavia.cm.policy;

import com.dorvavia.cm.client.CMException;

/**
 * Lets a policy be transparently replaced by another policy when it is read.
 */
public interface PolicyReadReplaceFactory
{
    /**
     * Returns the policy to use instead of the underlying policy instance.
     */
    Policy replaceWith() throws CMException;
}
