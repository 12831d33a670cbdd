/*
 * Public contract for one premium user's paywall data: recording a bought subscription, finding
 * the content bundles a capability opens, and reading or clearing engagements.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;

@PublicApi
public interface PremiumUserData {
    void buySubscription(Subscription subscription) throws CMException;

    Collection<ContentBundle> getAccessibleContentBundlesByCapability(Capability capability) throws CMException;

    Collection<Engagement> getEngagements() throws CMException;

    void clearEngagements() throws CMException;
}
