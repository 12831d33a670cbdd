/*
 * Content that can create its own default policy instance.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.policy.Policy;

public interface WrappedClientContent extends Content
{
    Policy createDefaultPolicyInstance();
}
