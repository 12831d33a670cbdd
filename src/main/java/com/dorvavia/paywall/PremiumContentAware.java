package com.dorvavia.paywall;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.model.DescribesModelType;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;

/**
 * Objects of this class can be locked behind a paywall, and therefore need to
 * be aware of which bundle they belong to.
 */
@DescribesModelType
@PublicApi
public interface PremiumContentAware
{
    /**
     * PremiumContentSelectPolicy returns no bundles when this is false.
     */
    boolean isPremiumContent()
        throws CMException;

    /**
     * Returns the content bundles of this PremiumContentAware, including the
     * ones inherited from its parent.
     *
     * @see #isPremiumContent()
     * @return the content bundles for this PremiumContentAware.
     */
    Collection<? extends ContentBundle> getPremiumBundles()
        throws CMException;

    /**
     * Versioned id; metered checks use only its unversioned content id string.
     */
    VersionedContentId getContentId();
}
