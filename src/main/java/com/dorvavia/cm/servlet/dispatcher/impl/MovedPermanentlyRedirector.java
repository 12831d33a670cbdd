package com.dorvavia.cm.servlet.dispatcher.impl;

import javax.servlet.http.HttpServletResponse;

/**
 * Answers with a cacheable 301 and writes no body.
 */
public class MovedPermanentlyRedirector {

    /**
     * Redirects the browser to a new URL.
     *
     * @param url the URL to redirect to.
     * @param response the response object.
     */
    public void redirect(String url, HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);                                   // 301 - moved permanently

        // The URL is sent exactly as given, so callers must already have encoded the path and
        // query.
        response.setHeader("Location", url);

        /*
        Browsers learn from this that they should remember this redirect. Setting max-age to a small value such as this
        ensures that they dont remember it forever. Note that browsers will still use cache (not go to server) until
        the max-age period has elapsed (5 minutes).
         */

        response.setHeader("Cache-Control", "public, max-age=300");
    }
}
