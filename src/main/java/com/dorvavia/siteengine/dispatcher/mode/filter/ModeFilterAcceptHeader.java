/*
 * Detects a mode when the request's Accept header lists one exact media type, and never changes
 * URLs. Returning null from rewriteUrlWithMode lets a ModeFilterMulti move on to the next filter.
 * Returning the URL unchanged from rewriteUrlWithoutMode keeps this filter neutral in the chained
 * rewrite.
 */
package com.dorvavia.siteengine.dispatcher.mode.filter;

import com.dorvavia.siteengine.dispatcher.mode.ModeFilter;
import com.dorvavia.siteengine.dispatcher.mode.RequestMode;
import com.dorvavia.siteengine.dispatcher.mode.RequestModeImpl;
import com.dorvavia.siteengine.model.RequestHeader;

import java.net.URI;

public class ModeFilterAcceptHeader implements ModeFilter {
    private final String mode;

    private final MatcherAcceptHeader matcher;

    public ModeFilterAcceptHeader(String headerValueToMatch, String mode) {
        this.mode = mode;
        matcher = new MatcherAcceptHeader(headerValueToMatch);
    }

    public URI rewriteUrlWithMode(URI url, String mode) {
        return null; // this mode is only concerned with detecting based on headers
    }

    public RequestMode detectMode(URI requestUrl, RequestHeader requestHeader) {
        RequestMode requestMode = null;

        String acceptHeader = requestHeader.getAccept();
        // Parameter lists are split away and entries compared exactly, so with
        // "application/xhtml+xml" configured the header "text/html;q=0.9,application/xhtml+xml"
        // matches; a null header never matches.
        if (matcher.match(acceptHeader)) {
            requestMode = new RequestModeImpl(requestUrl, mode);
        }

        return requestMode;
    }

    public URI rewriteUrlWithoutMode(URI url, String mode) {
        return url; // this mode is only concerned with detecting based on headers
    }

}
