/*
 * Content policy for a subscription that references one product and one duration through the
 * "product" and "duration" child fields. Each getter resolves its reference anew and wraps the
 * target in a new ProductImpl or SubscriptionDurationImpl, or returns null when the reference is
 * unset. The composed name chains through the product's own composed name, and prepareSelf reports
 * an error for each missing reference.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PrepareResult;

public class SubscriptionPolicy extends ContentPolicy {

    /**
     * The product name is itself composed, so product "Sports - Premium" with duration "One month"
     * yields "Sports - Premium - One month"; if either reference is missing, the stored name is
     * used.
     */
    @Override
    public String getName() throws CMException {
        Product product = getProduct();
        SubscriptionDuration subscriptionDuration = getSubscriptionDuration();
        if (product == null || subscriptionDuration == null) {
            return super.getName();
        } else {
            return product.getName() + " - " + subscriptionDuration.getDescription();
        }
    }

    public Product getProduct() throws CMException {
        SingleReference singleReference = (SingleReference) getChildPolicy("product");
        if (singleReference.getReference() != null) {
            // The referenced content must be a ProductPolicy, or the cast throws
            // ClassCastException.
            return new ProductImpl((ProductPolicy) getCMServer().getPolicy(singleReference.getReference()));
        }
        return null;
    }

    public SubscriptionDuration getSubscriptionDuration() throws CMException {
        SingleReference singleReference = (SingleReference) getChildPolicy("duration");
        if (singleReference.getReference() != null) {
            return new SubscriptionDurationImpl((ContentPolicy) getCMServer().getPolicy(singleReference.getReference()));
        }
        return null;
    }

    public PrepareResult prepareSelf() throws CMException {
        PrepareResult prepareResult = super.prepareSelf();

        if (getProduct() == null) {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("p.paywall.Subscription.noProduct.error");
        }

        if (getSubscriptionDuration() == null) {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("p.paywall.Subscription.noDuration.error");
        }

        return prepareResult;
    }
}
