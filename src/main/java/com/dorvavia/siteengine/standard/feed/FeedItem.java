/*
 * Base for feed entries that sort newest first by published date and are equal when their item ids
 * match.
 */
package com.dorvavia.siteengine.standard.feed;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Date;

@PublicApi
public abstract class FeedItem implements Comparable {

    public abstract Date getFeedItemPublishedDate();

    public abstract String getFeedItemId();

    public int compareTo(Object o) {

        int r = 0;
        Date d1 = getFeedItemPublishedDate();
        if (o instanceof FeedItem) {
            FeedItem f2 = (FeedItem) o;

            Date d2 = f2.getFeedItemPublishedDate();

            // d2.compareTo(d1) reverses date order, so the item with the later date gives a
            // negative result and sorts first. An undated item sorts before any dated one, two
            // undated items tie, and any argument that is not a FeedItem gives 0.
            if (d1 != null && d2 != null)
                r = d2.compareTo(d1);
            else if (d1 == null && d2 == null)
                r = 0;
            else if (d1 == null) // d2 != null means item published will occur last
                r = -1;
            else
                // d2 == null
                r = 1;

        }
        return r;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FeedItem other = (FeedItem) o;
        String itemId = getFeedItemId();
        String otherItemId = other.getFeedItemId();

        if (itemId != null ? !itemId.equals(otherItemId) : otherItemId != null)
            return false;

        return true;
    }

    public int hashCode() {
        String id = getFeedItemId();
        // An item without an id falls back to the identity hash.
        int result = id != null ? id.hashCode() : super.hashCode();
        result = 29 * result;
        return result;
    }

}
