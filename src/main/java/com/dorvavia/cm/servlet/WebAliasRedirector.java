/*
 * A servlet filter that redirects requests whose path matches an alias and leaves the alias
 * resolution to subclasses through lookUpAlias. doFilter takes the candidate path from
 * getRequestedPath, asks lookUpAlias for a target, and redirects with cache headers built from
 * maxAge. The request continues down the chain when no target is found, when the lookup fails,
 * when the response is already committed, or when no CM server is found on the request. It expects
 * request data, such as the CM server and site path, to be placed by RequestPreparator earlier in
 * the chain.
 */
package com.dorvavia.cm.servlet;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicApi
public abstract class WebAliasRedirector implements Filter {

    private static final String CLASS =
            WebAliasRedirector.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    private static final String REDIRECT_CACHE_TIME = "redirectCacheTime";

    /**
     * Used for both max-age and s-maxage on redirect responses. It stays "0" unless the
     * redirectCacheTime init parameter is set.
     */
    private String maxAge = "0";

    public void init(FilterConfig filterConfig) throws ServletException {
        String redirectCacheTime = filterConfig.getInitParameter(REDIRECT_CACHE_TIME);

        if (redirectCacheTime != null) {
            maxAge = redirectCacheTime;
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // A committed response can no longer be redirected, so the request just passes through.
        if (httpResponse.isCommitted()) {
            logger.fine("Response is commited, will not attempt to redirect");
            chain.doFilter(request, response);
            return;
        }

        PolicyCMServer cmServer = RequestPreparator.getCMServer(httpRequest);

        if (cmServer != null) {
            String aliasCandidate = getRequestedPath(httpRequest);

            try {
                String redirectURL = lookUpAlias(aliasCandidate, httpRequest, cmServer);

                if (redirectURL != null) {
                    doRedirect(httpResponse, redirectURL);
                    // Returning here skips the rest of the chain, because the redirect is the
                    // whole response.
                    return;
                }
            } catch (CMException e) {
                logger.logp(Level.WARNING, CLASS, "doFilter",
                        "Failed to lookup alias for " + aliasCandidate, e);
            }
        } else {
            logger.logp(Level.WARNING, CLASS, "doFilter",
                    "No CMServer found in request (no RequestPreparator earlier" +
                    " in filter chain?)");
        }

        chain.doFilter(request, response);
    }


    protected void doRedirect(HttpServletResponse response, String redirectURL) throws IOException {
        // Example: maxAge "300" gives "max-age=300,s-maxage=300,public", which lets shared caches
        // keep the redirect.
        response.setHeader("Cache-control", "max-age=" + maxAge + ",s-maxage=" + maxAge + ",public" );
        response.sendRedirect(response.encodeRedirectURL(redirectURL));
    }

    public String getRequestedPath(HttpServletRequest request) {
        // Prefers the path after the site alias or id, then the path info, then the servlet path.
        String sitePath = RequestPreparator.getPathAfterSiteAliasOrId(request);

        if (sitePath != null) {
            return sitePath;
        } else if (request.getPathInfo() != null) {
            return request.getPathInfo();
        } else {
            return request.getServletPath();
        }
    }

    /**
     * Looks up the alias candidate and returns the URL to redirect to,
     * or null if there is none.
     */
    public abstract String lookUpAlias(String aliasCandidate, ServletRequest request, PolicyCMServer cmServer) throws CMException;

    /**
     * Trims leading and ending slashes and whitespace from a string and
     * lower-cases it, making it suitable for use as an alias.
     */
    public String cleanUpAliasCandidate(String rawCandidate) {
        int start = 0;
        int end = rawCandidate.length();

        for (; start < rawCandidate.length(); start++) {
            char character = rawCandidate.charAt(start);
            if (character != '/' && !Character.isWhitespace(character)) {
                break;
            }
        }

        for (; end > start; end--) {
            char character = rawCandidate.charAt(end - 1);
            if (character != '/' && !Character.isWhitespace(character)) {
                break;
            }
        }

        // Example: "  /About/Us/ " becomes "about/us". Input made only of slashes or whitespace
        // gives an empty string, because end stops at start.
        return rawCandidate.substring(start, end).toLowerCase();
    }

    public void destroy() {
    }
}
