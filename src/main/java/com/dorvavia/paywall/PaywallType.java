/*
 * Base for the paywall wrappers, holding the content policy they delegate to. Equality and hash
 * code use only the unversioned content id, so any two wrappers over the same content are equal,
 * even when they are of different subclasses.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.policy.ContentPolicy;

public class PaywallType
{
    protected ContentPolicy policy;

    protected PaywallType(ContentPolicy policy)
    {
        this.policy = policy;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof PaywallType))
        {
            return false;
        }

        PaywallType that = (PaywallType) o;

        if (!policy.getContentId().getContentId().equals(that.policy.getContentId().getContentId()))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return policy.getContentId().getContentId().hashCode();
    }
}
