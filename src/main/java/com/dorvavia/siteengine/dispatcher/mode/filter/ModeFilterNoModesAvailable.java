/*
 * Fallback filter used when filters can't be built from CM: it detects no mode and returns URLs
 * unchanged.
 */
package com.dorvavia.siteengine.dispatcher.mode.filter;

import com.dorvavia.siteengine.dispatcher.mode.ModeFilter;
import com.dorvavia.siteengine.dispatcher.mode.RequestMode;
import com.dorvavia.siteengine.model.RequestHeader;

import java.net.URI;

public class ModeFilterNoModesAvailable
    implements ModeFilter
{
    public RequestMode detectMode(URI requestUrl,
            RequestHeader requestHeader) {
        return null;
    }

    /**
     * Unlike the other filters this returns the URL rather than null, so inside a ModeFilterMulti
     * it ends the search for a rewriter.
     */
    public URI rewriteUrlWithMode(URI url, String mode) {
        // return unchanged URL
        return url;
    }

    public URI rewriteUrlWithoutMode(URI url, String mode) {
        return url;
    }
}
