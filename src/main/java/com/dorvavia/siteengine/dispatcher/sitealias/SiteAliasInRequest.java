/*
 * Stores and reads the site alias info that SiteAliasFilter attaches to a request, and checks a
 * site id against it.
 */
package com.dorvavia.siteengine.dispatcher.sitealias;

import com.dorvavia.cm.ContentId;

import javax.servlet.ServletRequest;

/**
 * Sets and reads the site alias request info from the request.
 * 
 */
public class SiteAliasInRequest
{

    /**
     * Static key shared by every instance, so info set through one SiteAliasInRequest is visible
     * through another on the same request.
     */
    private static final String SITE_REQUEST_INFO_ATTR = SiteAliasInRequest.class + ".siteInfo";

    public SiteAliasInRequest()
    {
        super();
    }

    public SiteAliasRequestInfo getCurrentSiteAliasRequestInfo(ServletRequest request)
    {
        return (SiteAliasRequestInfo)request.getAttribute(SITE_REQUEST_INFO_ATTR);
    }

    public void setCurrentSiteAliasRequestInfo(SiteAliasRequestInfo siteRequestInfo, ServletRequest request)
    {
        request.setAttribute(SITE_REQUEST_INFO_ATTR, siteRequestInfo);
    }

    public boolean isRequestSiteMatchingSiteAliasSite(ContentId contentId, ServletRequest request)
    {
        SiteAliasRequestInfo currentSiteRequestInfo = getCurrentSiteAliasRequestInfo(request);

        // Ids are compared ignoring version; a request with no stored info, including one cleared
        // by SiteAliasFilter's retry, never matches.
        if (currentSiteRequestInfo != null)
            return currentSiteRequestInfo.getSiteContentId().equalsIgnoreVersion(contentId);
        else
            return false;
    }
}
