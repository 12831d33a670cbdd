/*
 * Exposes capability content as a Capability by delegating to a CapabilityPolicy; getLabel casts
 * the inherited ContentPolicy field back to that type.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.client.CMException;

public class CapabilityImpl
    extends PaywallType
    implements Capability
{
    public CapabilityImpl(CapabilityPolicy policy)
    {
        super(policy);
    }

    @Override
    public String getName()
        throws CMException
    {
        return policy.getName();
    }

    @Override
    public String getLabel()
        throws CMException
    {
        return ((CapabilityPolicy) policy).getLabel();
    }
}
