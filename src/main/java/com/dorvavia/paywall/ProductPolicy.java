/*
 * Content policy for a product that references one content bundle and one subscription type
 * through the child fields "contentBundle" and "subscriptionType". Each getter resolves its
 * reference on every call and wraps the target in a new ContentBundleImpl or SubscriptionTypeImpl,
 * returning null when the reference is unset. The name is built from both targets, and prepareSelf
 * flags the product as an error when either reference is missing.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PrepareResult;

public class ProductPolicy extends ContentPolicy {

    /**
     * Falls back to the stored name until both references are set; otherwise bundle "Sports" and
     * type "Premium" give "Sports - Premium".
     */
    @Override
    public String getName() throws CMException {
        ContentBundle contentBundle = getContentBundle();
        SubscriptionType subscriptionType = getSubscriptionType();
        if (contentBundle == null || subscriptionType == null) {
            return super.getName();
        } else {
            return contentBundle.getName() + " - " + subscriptionType.getName();
        }
    }

    /**
     * The child must be a SingleReference; a null reference means no bundle has been chosen yet.
     */
    public ContentBundle getContentBundle() throws CMException {
        SingleReference singleReference = (SingleReference) getChildPolicy("contentBundle");
        if (singleReference.getReference() != null) {
            return new ContentBundleImpl((ContentPolicy) getCMServer().getPolicy(singleReference.getReference()));
        }
        return null;
    }

    public SubscriptionType getSubscriptionType() throws CMException {
        SingleReference singleReference = (SingleReference) getChildPolicy("subscriptionType");
        if (singleReference.getReference() != null) {
            return new SubscriptionTypeImpl((ContentPolicy) getCMServer().getPolicy(singleReference.getReference()));
        }
        return null;
    }

    /**
     * Runs the inherited checks first, then sets an error for each missing reference.
     */
    public PrepareResult prepareSelf() throws CMException {
        PrepareResult prepareResult = super.prepareSelf();

        if (getContentBundle() == null) {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("p.paywall.Product.noBundle.error");
        }
        if (getSubscriptionType() == null) {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("p.paywall.Product.noSubscriptionType.error");
        }

        return prepareResult;
    }
}
