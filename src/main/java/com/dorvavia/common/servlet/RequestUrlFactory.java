package com.dorvavia.common.servlet;

import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.net.UrlUtil;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

public class RequestUrlFactory {
    UrlUtil urlUtil = new UrlUtil();

    /**
     * Builds the URL of the request from its request URL and query string.
     */
    public URI createRequestUrl(HttpServletRequest request) {
        try {
            // The servlet API returns a fresh buffer here, so appending the query does not alter
            // the request.
            StringBuffer requestURLString = request.getRequestURL();

            String query = request.getQueryString();
            if (query != null) {
                // The query is appended as sent, still encoded. The single-argument URI
                // constructor throws on illegal characters, and that error is rethrown unchecked.
                requestURLString.append("?");
                requestURLString.append(query);
            }

            URI requestUrl = new URI(requestURLString.toString());
            return requestUrl;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates an absolute URI from the scheme, host and port of the request
     * with the given path and query.
     */
    public URI createAbsoluteUrl(String path,
                                 String query,
                                 HttpServletRequest request) {
        return createURIFromRequestWithNewPathAndQuery(request, path, query);
    }

    /**
     * Creates an absolute URL using the scheme, host and port of the request,
     * replacing its path and query with the given ones. The port is left out
     * when it is the default one for the scheme.
     */
    public URI createURIFromRequestWithNewPathAndQuery(HttpServletRequest request,
                                                       String path,
                                                       String query) {
        String protocol = request.getScheme();

        int port = getServerPort(request);

        String host = request.getServerName();


        // A null path throws NullPointerException here.
        path = ensurePathStartsWithSlash(path);

        try {
            URI createdUrl = urlUtil.createUrl(protocol,
                    host,
                    port,
                    path,
                    query);

            return createdUrl;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Creates an URL using the values in the request, with the given path
     * appended to the context path of the request.
     */
    public URI createURIFromRequestUsingContextPath(HttpServletRequest request,
                                                    String pathAfterContext,
                                                    String query) {
        String contextPath = request.getContextPath();

        pathAfterContext = ensurePathStartsWithSlash(pathAfterContext);

        // The context path is "" for the root context, so "x" becomes "/x". Under "/app" it
        // becomes "/app/x".
        return createURIFromRequestWithNewPathAndQuery(request,
                contextPath + pathAfterContext,
                query);

    }

    private String ensurePathStartsWithSlash(String path) {
        if (!path.startsWith("/")){
            path = "/" + path;
        }
        return path;
    }

    private int getServerPort(HttpServletRequest request) {
        int port = request.getServerPort();

        port = setToNegativeIfDefaultPort(request.getScheme(), port);
        return port;
    }

    private int setToNegativeIfDefaultPort(String scheme, int port) {
        if ("http".equals(scheme) && port == 80) {
            // no port needed, this is the default
            port = -1;
        } else if ("https".equals(scheme) && port == 443) {
            // same here
            port = -1;
        }
        return port;
    }

    /**
     * Create an absolute URL from a relative URL, including query.
     *
     * @param pathWithQuery a path, relative or absolute
     * @param request the request on whose basis the absolute URL will be converted
     * @return an absolute URL
     */
    public URI createAbsoluteUrl(String pathWithQuery, HttpServletRequest request) {
        URI uri;
        try {
            uri = new URI(pathWithQuery);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        // Only the path and query of the input are kept, so the scheme and host of an absolute
        // input are replaced and its fragment is dropped. An input like "?a=1" has an empty path
        // and becomes "/".
        URI createdUrl = createAbsoluteUrl(uri.getPath(), uri.getQuery(), request);
        return createdUrl;
    }

    /**
     * Create an absolute URL from the path info and query of the request.
     */
    public URI createRequestUrlWithoutServlets(HttpServletRequest request) {
        // Path info excludes the context and servlet paths, so those are left out of the URL.
        String path = StringUtil.notEmpty(request.getPathInfo(), "/");

        String queryString = request.getQueryString();

        URI url = createAbsoluteUrl(path, null, request);
        if (queryString == null) {
            return url;
        }
        try {
            return new URI(url.toString() + "?" + queryString);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public URI createRequestUrlWithoutServletsOrQuery(HttpServletRequest request) {
        String path = StringUtil.notEmpty(request.getPathInfo(), "/");

        // The path info is parsed as a URI, so only its path part is kept and characters illegal
        // in a URI throw.
        return createAbsoluteUrl(path, request);
    }
}
