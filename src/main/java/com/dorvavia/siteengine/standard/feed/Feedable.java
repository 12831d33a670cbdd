/*
 * Exposes the title and published date an item shows in a feed.
 */
package com.dorvavia.siteengine.standard.feed;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Date;

@PublicApi
public interface Feedable {

    public String getItemTitle();

    public Date getItemPublishedDate();
}
