/*
 * Stores an engagement as content with two children: a "product" single reference pointing to a
 * ProductPolicy and an "endDate" date-time held in epoch milliseconds. Getters resolve these
 * children on every call, and setters write into them without committing.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.DateTimePolicy;
import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;

import java.util.Date;

public class EngagementPolicy
    extends ContentPolicy
{
    @Override
    public String getName()
        throws CMException
    {
        if (getProduct() == null)
        {
            return super.getName();
        }

        // Gives a readable name made of the product name, " valid until " and the end date in
        // Date.toString form; otherwise the default content name is used.
        return getProduct().getName() + " valid until " + new Date(getEndDate());
    }

    public Product getProduct()
        throws CMException
    {
        SingleReference product = getProductReferencePolicy();

        ContentId reference = product.getReference();

        // The reference is loaded anew on each call, so repeated calls return different
        // ProductImpl objects for the same product.
        return new ProductImpl((ProductPolicy) getCMServer().getPolicy(reference));
    }

    private SingleReference getProductReferencePolicy()
        throws CMException
    {
        SingleReference product = (SingleReference) getChildPolicy("product");
        return product;
    }

    public void setProduct(Product product)
        throws CMException
    {
        getProductReferencePolicy().setReference(product.getContentId());
    }

    public long getEndDate()
        throws CMException
    {
        DateTimePolicy endDate = getEndDatePolicy();

        return endDate.getTimeMillis();
    }

    private DateTimePolicy getEndDatePolicy()
        throws CMException
    {
        DateTimePolicy endDate = (DateTimePolicy) getChildPolicy("endDate");
        return endDate;
    }

    public void setEndDate(long date)
        throws CMException
    {
        getEndDatePolicy().setTime(date);
    }
}
