/*
 * Adapts a SubscriptionPolicy to the Subscription interface. The product comes from the policy's
 * own lookup. The duration is resolved here from the "duration" reference the same way
 * SubscriptionPolicy does it, so it is null when the reference is unset and a new
 * SubscriptionDurationImpl otherwise.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;

public class SubscriptionImpl extends PaywallType implements Subscription {
    SubscriptionImpl(SubscriptionPolicy policy) {
        super(policy);
    }

    /**
     * Not part of Subscription; exposes the policy's composed name.
     */
    public String getName() throws CMException {
        return policy.getName();
    }

    public Product getProduct() throws CMException {
        return ((SubscriptionPolicy) policy).getProduct();
    }

    public SubscriptionDuration getSubscriptionDuration() throws CMException {
        SingleReference singleReference = (SingleReference) policy.getChildPolicy("duration");
        if (singleReference.getReference() != null) {
            return new SubscriptionDurationImpl((ContentPolicy) policy.getCMServer().getPolicy(singleReference.getReference()));
        }
        return null;
    }

    @Override
    public VersionedContentId getContentId() {
        return policy.getContentId();
    }
}
