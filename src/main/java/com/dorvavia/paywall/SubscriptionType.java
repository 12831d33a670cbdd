/*
 * Public view of a subscription type: its name, the capabilities it grants, and a description
 * built from both.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;

@PublicApi
public interface SubscriptionType {
    String getName() throws CMException;

    Collection<Capability> getCapabilities() throws CMException;

    String getDescription() throws CMException;
}
