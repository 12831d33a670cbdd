package com.dorvavia.render;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

/**
 * Wraps a request from the user agent that are to be handled by
 * the Dorvavia RenderServer. The request can be a "dummy request", from
 * with for example only the query string is known.
 */
@PublicApi
public interface RenderRequest
{
    /** Return a single value for the specified parameter or null. */
    public String getParameter(String key);

    /**
     * Returns parameters as read from the http request or as a result of
     * splitting the URL.
     *
     * Make sure the method has any higher level data
     * exist as parameters, for example 'current content' and 'current group',
     * so those values are available after the URL has been parsed.
     */
    public Map getParameters();

    /**
     * Return an attribute from the Http request.
     */
    public Object getAttribute(String name);

    /**
     * Set an attribute in the http request.
     */
    public void setAttribute(String name, Object value);

    /**
     * Gives access to dispatch(path, req, resp) for rendering other paths within this request.
     */
    public RenderDispatcher getDispatcher();

    /**
     * Return a header for the specified key from the http request.
     */
    public String getHeader(String name);

    /**
     * Return a date from the http header for the specified key.
     */
    public long getDateHeader(String name);

    /**
     * Return the names of all available cookies.
     */
    public String[] getCookieNames();

    /**
     * Return the value of a particular cookie.
     */
    public String getCookieValue(String name);

    /**
     * Return the URI from the http request.
     */
    public String getRequestURI();
    
    /**
     * Return the original request URI as seen from the client
     */
    public String getRequestURIOriginal();

    /**
     * Return the query string as it was from the http request.
     */
    public String getQueryString();
}
