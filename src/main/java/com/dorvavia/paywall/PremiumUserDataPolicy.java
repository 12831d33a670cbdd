package com.dorvavia.paywall;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;

import java.util.Collection;

/**
 * A site user's premium data: the engagements that the user bought, kept by the field "engagements"
 * (an EngagementFieldPolicy). Buying changes this content's list of engagements, so buy on a new
 * version and commit it.
 */
public class PremiumUserDataPolicy
    extends ContentPolicy
    implements PremiumUserData
{
    private static final String ENGAGEMENTS_FIELD = "engagements";

    public void buySubscription(Subscription subscription)
        throws CMException
    {
        getEngagementField().buy(subscription);
    }

    public Collection<ContentBundle> getAccessibleContentBundlesByCapability(Capability capability)
        throws CMException
    {
        return getEngagementField().getContentBundlesByCapability(capability);
    }

    public Collection<Engagement> getEngagements()
        throws CMException
    {
        return getEngagementField().getEngagements();
    }

    public void clearEngagements()
        throws CMException
    {
        getEngagementField().clearEngagements();
    }

    private EngagementFieldPolicy getEngagementField()
        throws CMException
    {
        return (EngagementFieldPolicy) getChildPolicy(ENGAGEMENTS_FIELD);
    }
}
