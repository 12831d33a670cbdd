/*
 * Sends a 301 redirect when a request did not arrive at the canonical URL built for its content.
 * UrlBuilderFullLinks builds the canonical URL. shouldNotRedirect can stop the redirect. Otherwise
 * the URL is made absolute, gets the request's query parameters appended and is handed to
 * MovedPermanentlyRedirector. A canonical URL that fails to parse is logged and produces no
 * redirect.
 */
package com.dorvavia.cm.servlet.dispatcher.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.html.CharConv;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectToCanonicalUrl {

    private static final Logger LOG = LogUtil.getLog();

    private final UrlBuilderFullLinks urlBuilder;
    private final MovedPermanentlyRedirector redirector;
    private final CanonicalUrlMatcher canonicalUrlMatcher;
    private final FullLinksServletUrlMatcher fullLinksServletUrlMatcher;

    public RedirectToCanonicalUrl(UrlBuilderFullLinks urlBuilder,
            MovedPermanentlyRedirector redirector, CanonicalUrlMatcher canonicalUrlMatcher,
            FullLinksServletUrlMatcher fullLinksServletUrlMatcher) {
        this.urlBuilder = urlBuilder;
        this.redirector = redirector;
        this.canonicalUrlMatcher = canonicalUrlMatcher;
        this.fullLinksServletUrlMatcher = fullLinksServletUrlMatcher;
    }

    /**
     * Returns true only after the 301 has been written to the response; false means nothing was
     * written.
     */
    public boolean redirectIfNotCanonicalUrl(ContentId[] contentIds, URI requestUrl, HttpServletRequest request, HttpServletResponse response) throws CMException {
        /*
        If this request does not have the canonical URL then we return an immediate 301 redirect.

        Examples:

        1. http://www.site.example/sport/index.html   := http://www.site.example/sport/index.html
        2. http://www.site.example/sport/             <> http://www.site.example/sport/index.html
        3. http://www.site.example/sport              <> http://www.site.example/sport/index.html
        */
        
        String canonicalUrlString = urlBuilder.createUrl(contentIds, request);

        try {
            URI canonicalUrl;
            canonicalUrl = new URI(canonicalUrlString);
            
            if (shouldNotRedirect(requestUrl, request, canonicalUrl)) {
                return false;
            }

            if (canonicalUrlMatcher.isMatchingHost(requestUrl, canonicalUrl)) {
                canonicalUrl = relativize(canonicalUrl);
            }
            
            canonicalUrlString = createAbsoluteCanonicalURI(request, requestUrl, canonicalUrl);

            // Query parameters are percent-encoded before being appended.
            Iterator<?> parameters = request.getParameterMap().entrySet().iterator();

            // The '?' is added only when the request has parameters, so a parameterless request
            // gets no trailing '?'.
            if (parameters.hasNext()) {
                StringBuilder queryParametersBuilder = new StringBuilder();

                appendParameters(queryParametersBuilder, parameters, request);

                canonicalUrlString = canonicalUrlString + '?' + queryParametersBuilder.toString();
            }

            redirector.redirect(canonicalUrlString, response);

            return true;
        } catch (URISyntaxException e) {
            LOG.log(Level.FINE, "Broken URI", e);

            return false;
        }
    }

    private URI relativize(URI canonicalUrl) throws URISyntaxException {
        return new URI(null, null, null,
                0, canonicalUrl.getPath(), canonicalUrl.getQuery(),
                canonicalUrl.getFragment());
    }

    /**
     * Only the path of canonicalUrl is used and its query and fragment are dropped; scheme, user
     * info, host and port come from requestUrl whenever canonicalUrl is relative.
     */
    private String createAbsoluteCanonicalURI(HttpServletRequest request,
            URI requestUrl, URI canonicalUrl) throws URISyntaxException {
        String scheme = canonicalUrl.getScheme();
        String userInfo = canonicalUrl.getUserInfo();
        String host = canonicalUrl.getHost();
        int port = canonicalUrl.getPort();
        String path = canonicalUrl.getPath();

        if (!canonicalUrl.isAbsolute()) {
            scheme = requestUrl.getScheme();
            userInfo = requestUrl.getUserInfo();
            host = requestUrl.getHost();
            port = requestUrl.getPort();
        }

        String canonicalUrlString = new URI(scheme, userInfo, host, port, null, null, null).toString();

        try {
            // UTF-8 stays in force when the builder throws CMException while looking up the
            // encoding.
            String urlEncoding = "UTF-8";

            try {
                urlEncoding = urlBuilder.getUrlEncoding(request);
            } catch (CMException e) {
            }

            canonicalUrlString += CharConv.urlEncodeWebPath(path, urlEncoding);

            return canonicalUrlString;
        } catch (UnsupportedEncodingException e) {
            // Rethrown unchecked, so it escapes redirectIfNotCanonicalUrl, which catches only
            // URISyntaxException.
            throw new RuntimeException(e);
        }
    }

    private boolean shouldNotRedirect(URI requestUrl, HttpServletRequest request,
            URI canonicalUrl) {
        // If present, the attribute must be a Boolean, or the cast throws ClassCastException.
        Object noRedirectAttribute = request.getAttribute("p.NoRedirect");
        boolean noredirect = false;
        if (noRedirectAttribute != null) {
            noredirect = (Boolean) noRedirectAttribute;
        }

        boolean matchesCanonicalUrl = canonicalUrlMatcher.isMatching(requestUrl, canonicalUrl);
        boolean matchesFullLinksServlet = fullLinksServletUrlMatcher.isMatching(request);

        return matchesCanonicalUrl || matchesFullLinksServlet || noredirect;
    }

    /**
     * Each entry is read as a String name with a String[] of values, and every value becomes its
     * own name=value pair. An '&' follows every pair except the last value of the last entry, so
     * {a=[1,2], b=[3]} gives a=1&a=2&b=3 in the map's iteration order.
     */
    private void appendParameters(StringBuilder urlTarget,
            Iterator<?> parameters, HttpServletRequest request) throws CMException {
        while (parameters.hasNext()) {
            Map.Entry<?,?> param = (Map.Entry<?, ?>) parameters.next();

            String name = (String) param.getKey();

            String values[] = (String[]) param.getValue();

            // A CMException here is not caught and propagates out of redirectIfNotCanonicalUrl.
            String urlEncoding = urlBuilder.getUrlEncoding(request);

            for (int i = 0; i < values.length; i++) {
                appendEncoded(urlTarget, name, urlEncoding);

                urlTarget.append('=');

                appendEncoded(urlTarget, values[i], urlEncoding);

                if (i < values.length - 1 || parameters.hasNext()) {
                    urlTarget.append('&');
                }
            }
        }
    }

    /**
     * If the encoding is unsupported, the text is appended as it is, without encoding.
     */
    private void appendEncoded(StringBuilder urlTarget, String name,
            String urlEncoding) {
        try {
            urlTarget.append(URLEncoder.encode(name, urlEncoding));
        } catch (UnsupportedEncodingException e) {
            urlTarget.append(name);
        }
    }
}
