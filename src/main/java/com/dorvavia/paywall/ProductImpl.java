/*
 * Adapts a ProductPolicy to the Product interface: the name and content id come from the wrapped
 * policy, while the bundle and subscription type come from ProductPolicy's reference lookups, so
 * each call resolves those references again rather than caching them.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;

public class ProductImpl extends PaywallType implements Product {
    public ProductImpl(ProductPolicy policy) {
        super(policy);
    }

    @Override
    public String getName() throws CMException {
        return policy.getName();
    }

    @Override
    public VersionedContentId getContentId() {
        return policy.getContentId();
    }

    @Override
    public ContentBundle getContentBundle() throws CMException {
        return ((ProductPolicy) policy).getContentBundle();
    }

    @Override
    public SubscriptionType getSubscriptionType() throws CMException {
        return ((ProductPolicy) policy).getSubscriptionType();
    }
}
