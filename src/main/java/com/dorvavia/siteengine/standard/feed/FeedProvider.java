/*
 * Supplies the list of items for a feed; fetching them may throw CMException.
 */
package com.dorvavia.siteengine.standard.feed;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

@PublicApi
public interface FeedProvider {

    public List getFeedables() throws CMException;

}
