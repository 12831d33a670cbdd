/*
 * Content policy for a capability: the name comes from the content itself and the label from its
 * "label" child, read as a single value.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;

public class CapabilityPolicy
    extends ContentPolicy
    implements Capability
{
    private static final String COMPONENT_LABEL = "label";

    @Override
    public String getLabel()
        throws CMException
    {
        return ((SingleValuePolicy) getChildPolicy(COMPONENT_LABEL)).getValue();
    }
}
