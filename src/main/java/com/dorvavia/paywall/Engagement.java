package com.dorvavia.paywall;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * An engagement should be treated as a user's right to buy premium subscriptions that relate to a
 * particular Product, such as a "New York Times - Digital" product.
 *
 */
@PublicApi
public interface Engagement
{
    Product getProduct()
        throws CMException;

    void setProduct(Product product)
        throws CMException;

    /**
     * Returns the end date of the engagement.
     */
    long getEndDate()
        throws CMException;

    /**
     * End date in epoch milliseconds, as returned by getEndDate; hasExpired turns true only once
     * the current time passes it.
     */
    void setEndDate(long date)
        throws CMException;

    /**
     * Returns boolean depending on if the end date is passed or not.
     */
    boolean hasExpired()
        throws CMException;
}
