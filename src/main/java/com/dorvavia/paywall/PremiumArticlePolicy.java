package com.dorvavia.paywall;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.siteengine.standard.content.ContentBasePolicy;

import java.util.Collection;

/**
 * An article of the site that can be locked behind the paywall: its field "premium" (a
 * PremiumContentSelectPolicy) marks it premium and selects its content bundles.
 */
public class PremiumArticlePolicy
    extends ContentBasePolicy
    implements PremiumContentAware
{
    private static final String PREMIUM_FIELD = "premium";

    public boolean isPremiumContent()
        throws CMException
    {
        return getPremiumField().isPremiumContent();
    }

    public Collection<? extends ContentBundle> getPremiumBundles()
        throws CMException
    {
        return getPremiumField().getPremiumBundles();
    }

    private PremiumContentSelectPolicy getPremiumField()
        throws CMException
    {
        return (PremiumContentSelectPolicy) getChildPolicy(PREMIUM_FIELD);
    }
}
