/*
 * Decides whether a link to a site is written as a path-only local link or left absolute. A local
 * link is produced only when local links are enabled, a site id is given, the request arrived on
 * that site's alias, and the link's mode matches the request's current mode; any other case
 * returns the full URL.
 */
package com.dorvavia.siteengine.dispatcher.sitealias;

import com.dorvavia.cm.ContentId;
import com.dorvavia.siteengine.dispatcher.mode.RequestModeCurrentModeMatcher;

import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * Make a URL to some site pointing to target site local link.
 *
 *
 */
public class SiteAliasLocalLinksUrlRewriter
{

    /**
     * Default used only when neither the request attribute nor the params map supplies a setting.
     */
    private final boolean localLinksEnabled;

    SiteAliasInRequest siteAliasInRequest = new SiteAliasInRequest();

    RequestModeCurrentModeMatcher requestModeCurrentModeMatcher = new RequestModeCurrentModeMatcher();

    public SiteAliasLocalLinksUrlRewriter(boolean localLinksEnabled)
    {
        this.localLinksEnabled = localLinksEnabled;
    }

    public String rewriteLink(URL absoluteUrl, ContentId siteContentId, String mode, Map<String, ?> params, HttpServletRequest request)
    {
        String rewrittenUrl;

        if ( isLocalLinksEnabled(request, params) && siteContentId != null)
        {
            if (shouldRewriteAsLocalLink(siteContentId, mode, request))
                rewrittenUrl = absoluteUrl.getFile();
            else
                rewrittenUrl = absoluteUrl.toString();
        }
        else
        {
            rewrittenUrl = absoluteUrl.toString();
        }

        return rewrittenUrl;
    }

    private boolean shouldRewriteAsLocalLink(ContentId siteContentId, String mode, HttpServletRequest request)
    {
        return siteAliasInRequest.isRequestSiteMatchingSiteAliasSite(siteContentId, request)
                && requestModeCurrentModeMatcher.isCurrentModeMatchingMode(mode, request);
    }

    private boolean isLocalLinksEnabled(HttpServletRequest request, Map<String, ?> params)
    {
        // Precedence is the request attribute first, as a Boolean or as a String parsed by
        // Boolean.parseBoolean, where anything other than true in any case counts as false; then
        // the localLinksEnabled entry in params; then the constructor default.
        Object localLinksEnabledFromRequest = request.getAttribute("localLinksEnabled");

        if (localLinksEnabledFromRequest instanceof String)
            return Boolean.parseBoolean((String)localLinksEnabledFromRequest);
        else if (localLinksEnabledFromRequest instanceof Boolean)
            return (Boolean)localLinksEnabledFromRequest;

        Boolean localLinksEnabledParameter = null;
        
        if (params != null)
        {
        	localLinksEnabledParameter = (Boolean) params.get("localLinksEnabled");
        	
        	if (localLinksEnabledParameter != null)
        		return localLinksEnabledParameter;
        }        
        
        return localLinksEnabled;
    }
}
