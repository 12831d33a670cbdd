/*
 * Adapts a servlet request to the RenderRequest interface. Parameters and cookies are read from
 * the wrapped request, and the dispatcher passed at construction is handed back unchanged. Cookie
 * lookups cope with a request that has no cookies. The original URI prefers the forward attribute
 * over the current request URI.
 */
package com.dorvavia.render.servlet;

import com.dorvavia.render.RenderDispatcher;
import com.dorvavia.render.RenderRequest;

import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps a {@link HttpServletRequest} in order to implement the {@link RenderRequest} interface.
 */
public class RenderRequestHttp extends HttpServletRequestWrapper implements RenderRequest {
    /**
     * May be null; RenderStatsServlet builds these wrappers without a dispatcher.
     */
    protected RenderDispatcher _dispatcher;

    public RenderRequestHttp(HttpServletRequest request, RenderDispatcher dispatcher) {
        super(request);
        _dispatcher = dispatcher;
    }

    @Override
    public String getParameter(String name) {
        // Only the first value of a repeated parameter is returned; an unknown name gives null.
        String[] val = (String[]) getParameters().get(name);
        if (val == null) {
            return null;
        }
        return val[0];
    }

    @Override
    public Map getParameters() {
        return super.getParameterMap();
    }

    @Override
    public RenderDispatcher getDispatcher() {
        return _dispatcher;
    }

    @Override
    public String[] getCookieNames() {
        Cookie[] arr = getCookies();
        // A set drops duplicate cookie names, so the array holds each name once, in no defined
        // order.
        HashSet names = new HashSet();
        for (int i=0; arr != null && i<arr.length; i++) {
            names.add(arr[i].getName());
        }
        return (String[]) names.toArray(new String[0]);
    }

    @Override
    public String getCookieValue(String name) {
        Cookie[] arr = getCookies();
        for (int i=0; arr != null && i<arr.length; i++) {
            if (arr[i].getName().equals(name)) {
                return arr[i].getValue();
            }
        }
        return null;
    }

    @Override
    public String getRequestURIOriginal() {
        // The servlet container sets this attribute on a forwarded request, so the URI the client
        // first asked for is returned instead of the forward target.
        String uri = (String) getAttribute("javax.servlet.forward.request_uri");
        if (null != uri)
            return uri;
        return getRequestURI();
    }
}
