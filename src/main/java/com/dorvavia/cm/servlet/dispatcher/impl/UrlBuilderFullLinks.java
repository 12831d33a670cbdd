/*
 * Wraps URLBuilder so that URLs are built with the request attribute localLinksEnabled set to
 * "false", then puts back whatever value the attribute held before. Encoding and full-links
 * servlet lookups pass straight through.
 */
package com.dorvavia.cm.servlet.dispatcher.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.servlet.URLBuilder;

import javax.servlet.http.HttpServletRequest;

public class UrlBuilderFullLinks {

    private final URLBuilder urlBuilder;

    public UrlBuilderFullLinks(URLBuilder urlBuilder) {
        this.urlBuilder = urlBuilder;
    }

    public String createUrl(ContentId[] contentIds, HttpServletRequest request) throws CMException {

        Object localLinksEnabledValue = request.getAttribute("localLinksEnabled");

        // The write is skipped when the value is already "false"; any other value, null included,
        // is overwritten.
        if(needToChangeLocalLinksEnabled(localLinksEnabledValue)) {
            request.setAttribute("localLinksEnabled", "false");
        }

        String createdUrl = urlBuilder.createUrl(contentIds, request);

        // Restores the earlier value, null included, so after a successful build the caller sees
        // the attribute as it was.
        request.setAttribute("localLinksEnabled", localLinksEnabledValue);

        return createdUrl;
    }

    /**
     * @return true unless the request attribute localLinksEnabled is already "false".
     */
    private boolean needToChangeLocalLinksEnabled(Object localLinksEnabledValue) {
        return !"false".equals(localLinksEnabledValue);
    }

    public String getFullLinksServlet() {
        return urlBuilder.getFullLinksServlet();
    }

    public String getUrlEncoding(HttpServletRequest request) throws CMException {
        return urlBuilder.getUrlEncoding(request);
    }
}
