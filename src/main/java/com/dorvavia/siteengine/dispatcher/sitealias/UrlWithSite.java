/*
 * Immutable pair of a built link and the site whose alias prefixed it; the site id is null when no
 * aliased site was on the path.
 */
package com.dorvavia.siteengine.dispatcher.sitealias;

import com.dorvavia.cm.ContentId;

public class UrlWithSite {
    private final String url;
    private final ContentId siteId;

    public UrlWithSite(String url, ContentId siteId) {
        super();
        this.url = url;
        this.siteId = siteId;
    }

    public String getUrl() {
        return url;
    }

    public ContentId getSiteId() {
        return siteId;
    }
}
