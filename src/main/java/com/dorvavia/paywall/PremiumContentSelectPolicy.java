/*
 * Decides whether a content is behind the paywall and which bundles lock it. Both checks first
 * require the paywall configuration to be enabled, then combine this content's own settings with
 * those of a parent that is also PremiumContentAware, recursing up that chain. Results are
 * recomputed on every call.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.CheckboxPolicy;
import com.dorvavia.cm.app.policy.ContentTreeSelectPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

@PublicApi
public class PremiumContentSelectPolicy
    extends ContentPolicy
{
    /**
     * Returns true if the paywall is enabled and this content is marked as
     * premium, or its security parent is premium content. Otherwise returns false.
     *
     * @throws CMException
     */
    public boolean isPremiumContent()
        throws CMException
    {
        // Example: with the paywall disabled the result is false even when the checkbox is ticked;
        // when it is enabled and the box is unticked, the security parent's answer is used.
        boolean isPremium = false;
        PaywallPolicy paywall = PaywallPolicy.getPaywallPolicy(getCMServer());
        if (paywall.isEnabled())
        {
            Policy premiumPolicy = getChildPolicy("isPremiumContent");
            if (premiumPolicy instanceof CheckboxPolicy)
            {
                isPremium = ((CheckboxPolicy)premiumPolicy).getBooleanValue();
            }
            if (!isPremium)
            {
                // Any failure while consulting the parent is logged and leaves the content
                // non-premium, so a broken parent chain does not fail this check.
                try
                {
                    ContentId parentId = getSecurityParentId();
                    if (parentId != null)
                    {
                        Policy parent = getCMServer().getPolicy(parentId);
                        if (parent instanceof PremiumContentAware)
                        {
                            isPremium = ((PremiumContentAware)parent).isPremiumContent();
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.log(Level.WARNING, "Unable to fetch data from parent", e);
                }
            }
        }
        return isPremium;
    }

    public Collection<ContentBundle> getPremiumBundles()
        throws CMException
    {
        Set<ContentBundle> toReturn = new HashSet<ContentBundle>();
        // Non-premium content has no bundles, so an empty set is returned.
        if (isPremiumContent())
        {
            ContentTreeSelectPolicy selector = (ContentTreeSelectPolicy) getChildPolicy("contentBundles");
            if (selector != null)
            {
                ContentId[] references = selector.getReferences();
                for (ContentId contentId : references)
                {
                    toReturn.add(new ContentBundleImpl((ContentPolicy) getCMServer().getPolicy(contentId)));
                }
            }

            // Inherited bundles come from the security parent of this policy's parent policy and
            // are added as that parent returns them; the set drops duplicates by the bundles'
            // equals.
            ContentId parentId = ((ContentPolicy) getParentPolicy()).getSecurityParentId();
            Policy parent = parentId != null? getCMServer().getPolicy(parentId) : null;
            if (parent != null && parent instanceof PremiumContentAware)
            {
                toReturn.addAll(((PremiumContentAware)parent).getPremiumBundles());
            }
        }
        return toReturn;
    }
}
