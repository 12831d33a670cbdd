/*
 * Public view of a sellable product, which pairs one content bundle with one subscription type
 * under a name and a versioned content id.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface Product {
    String getName() throws CMException;

    ContentBundle getContentBundle() throws CMException;

    SubscriptionType getSubscriptionType() throws CMException;

    VersionedContentId getContentId();
}
