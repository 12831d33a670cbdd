/*
 * Adapts an EngagementPolicy to the Engagement interface and adds the commit and abort steps that
 * EngagementFieldPolicy.buy wraps around its edits; reads and writes go straight through to the
 * policy.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;

import java.util.Date;

/**
 * Implementation of Engagement.
 * @see Engagement
 */
public class EngagementImpl
    extends PaywallType
    implements Engagement
{
    /**
     * Typed copy of the inherited policy field, so the engagement accessors need no cast.
     */
    private final EngagementPolicy engagementPolicy;

    public EngagementImpl(EngagementPolicy policy)
    {
        super(policy);
        this.engagementPolicy = policy;
    }

    @Override
    public Product getProduct()
        throws CMException
    {
        return engagementPolicy.getProduct();
    }

    @Override
    public void setProduct(Product product)
        throws CMException
    {
        engagementPolicy.setProduct(product);
    }

    @Override
    public long getEndDate()
        throws CMException
    {
        return engagementPolicy.getEndDate();
    }

    @Override
    public void setEndDate(long date)
        throws CMException
    {
        engagementPolicy.setEndDate(date);
    }

    @Override
    public boolean hasExpired()
        throws CMException
    {
        // Expired only when now is strictly after the end date; at the exact end millisecond it
        // still counts as active.
        return new Date().after(new Date(getEndDate()));
    }

    public ContentId getContentId()
    {
        return policy.getContentId();
    }

    public void commit()
        throws CMException
    {
        policy.commit();
    }

    public void abort()
        throws CMException
    {
        // Discards the pending version through the CM server instead of committing it.
        policy.getCMServer().abortContent(policy);
    }
}
