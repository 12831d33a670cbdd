/*
 * Immutable pair of the site content id an alias resolved to and the path after that site;
 * SiteAliasFilter stores it per request and SiteAliasInRequest reads it back.
 */
package com.dorvavia.siteengine.dispatcher.sitealias;

import com.dorvavia.cm.ContentId;

public class SiteAliasRequestInfo
{
    private final ContentId siteContentId;
    private final String pathAfterSite;

    public SiteAliasRequestInfo(ContentId siteContentId, String pathAfterSite)
    {
        this.siteContentId = siteContentId;
        this.pathAfterSite = pathAfterSite;
    }

    public ContentId getSiteContentId()
    {
        return siteContentId;
    }

    public String getPathAfterSite()
    {
        return pathAfterSite;
    }
    
    
}
