/*
 * Public view of a subscription length, given as a description and a whole number of days.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface SubscriptionDuration {
    String getDescription() throws CMException;

    int getDays();
}
