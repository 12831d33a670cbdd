/*
 * Reads the conditional-request and Accept headers from a HeaderGetter under their standard HTTP
 * names.
 */
package com.dorvavia.siteengine.dispatcher.mode;

import com.dorvavia.cm.servlet.impl.HeaderGetter;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.model.RequestHeader;

import java.util.logging.Logger;

public class RequestHeaderImpl implements RequestHeader
{
    protected static Logger LOG = LogUtil.getLog();

    HeaderGetter request;

    public RequestHeaderImpl(HeaderGetter request)
    {
        this.request = request;
    }

    /**
     * No default is applied: whatever the HeaderGetter returns for an absent header is passed on.
     */
    public String getIfMatch() {
        return request.getHeader("If-Match");
    }

    public long getIfModifiedSince() {
        // Read as a date value rather than as text, so callers get a long.
        return request.getDateHeader("If-Modified-Since");
    }

    public String getIfNoneMatch() {
        return request.getHeader("If-None-Match");
    }

    public String getAccept() {
        return request.getHeader("Accept");
    }
}
