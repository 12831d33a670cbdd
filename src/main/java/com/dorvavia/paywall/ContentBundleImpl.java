/*
 * Wraps a bundle's content policy as a ContentBundle, passing the name and versioned id straight
 * through; the package-private constructor limits creation to this package, as PaywallPolicy and
 * PremiumContentSelectPolicy do.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;

public class ContentBundleImpl
    extends PaywallType
    implements ContentBundle
{
    ContentBundleImpl(ContentPolicy policy)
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
    public VersionedContentId getContentId()
    {
        return policy.getContentId();
    }
}
