/*
 * Public view of a purchasable subscription: the product it sells, how long it lasts, and the
 * versioned content id it is stored under.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface Subscription {
    Product getProduct() throws CMException;

    SubscriptionDuration getSubscriptionDuration() throws CMException;

    VersionedContentId getContentId();
}
