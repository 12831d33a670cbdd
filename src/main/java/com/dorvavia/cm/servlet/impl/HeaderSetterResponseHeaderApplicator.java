/*
 * Writes a ResponseHeader's values to a HeaderSetter as HTTP headers, skipping each value that is
 * unset: negative max-age or last-modified, or a null string.
 */
package com.dorvavia.cm.servlet.impl;

import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

public class HeaderSetterResponseHeaderApplicator
    implements ResponseHeaderApplicator {

    protected static Logger LOG = LogUtil.getLog();

    HeaderSetter _response;

    public HeaderSetterResponseHeaderApplicator(HeaderSetter response) {
        _response = response;
    }

    public void applyHeaders(ResponseHeader headers) {
        StringBuilder cacheControl = new StringBuilder();

        int maxAge = headers.getMaxAge();
        String accessLevel = headers.getAccessLevel();

        // For example, maxAge 60 with access level public gives "max-age=60, s-maxage=60, public",
        // and maxAge -1 with private gives just "private".
        if (maxAge >= 0) {
            cacheControl.append("max-age=").append(maxAge).append(", s-maxage=")
                    .append(maxAge);
            // The separator is added only when an access level follows, so no trailing comma is
            // written.
            if (accessLevel != null)
                cacheControl.append(", ");
        }

        if (accessLevel != null) {
            cacheControl.append(accessLevel);
        }

        // Cache-Control is left out when neither a max-age nor an access level is set.
        if (cacheControl.length() > 0) {
            _response.setHeader("Cache-Control", new String(cacheControl));
        }

        long lastModified = headers.getLastModified();
        if (lastModified >= 0) {
            _response.setDateHeader("Last-Modified", lastModified);
        }

        String etag = headers.getETag();
        if (etag != null) {

            // The quotes are added here because the value is held without them, as with a content
            // id string.
            _response.setHeader("ETag", "\"" + etag + "\"");
        }

        String location = headers.getLocation();
        if (location != null) {
            _response.setHeader("Location", location);
        }

        String contentLocation = headers.getContentLocation();
        if (contentLocation != null) {
            _response.setHeader("Content-Location", contentLocation);
        }

        String contentType = headers.getContentType();
        if (contentType != null) {
            _response.setHeader("Content-Type", contentType);
        }
    }
}
