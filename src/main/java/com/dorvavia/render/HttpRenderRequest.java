package com.dorvavia.render;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

/**
 * Type safe and HTTP specific interface for RenderRequest.
 */
@PublicApi
public interface HttpRenderRequest extends RenderRequest {
    /**
     * Return the authentication scheme of the request (ex. BASIC).
     */
    public String getAuthType();

    /**
     * Return the application context path.
     */
    public String getContextPath();

    /**
     * Return cookies from the HTTP request.
     */
    public Map getCookies();

    /**
     * Return HTTP request headers.
     */
    public Map getHeaders();

    /**
     * Returns the HTTP method of the request (ex. GET)
     */
    public String getMethod();

    /**
     * Returns extra path information found between the servlet path and the query string.
     */
    public String getPathInfo();

    /**
     * Return any extra path information found between the servlet path and the query string, translated to the real path.
     */
    public String getPathTranslated();

    /**
     * Return the authenticated user of the request or null.
     */
    public String getRemoteUser();

    /**
     * Session id the client sent. The next three methods tell whether it came from a cookie or the
     * URL and whether it is still valid.
     */
    public String getRequestedSessionId();

    public String getServletPath();

    /**
     * Principal of the authenticated user of the request.
     */
    public Principal getUserPrincipal();

    public boolean isRequestedSessionIdFromCookie();

    public boolean isRequestedSessionIdFromURL();

    public boolean isRequestedSessionIdValid();

    public Enumeration getAttributeNames();

    public Map getAttributes();

    public String getCharacterEncoding();

    public int getContentLength();

    public String getContentType();

    public Locale getLocale();

    public String getProtocol();

    public String getRemoteAddr();

    public String getRemoteHost();

    public String getScheme();

    public String getServerName();

    public int getServerPort();

    /**
     * True when the request arrived over a secure channel.
     */
    public boolean isSecure();

    public boolean isUserInRole(String role);

    /**
     * Raw request body. Reading it may throw IOException.
     */
    public InputStream getInputStream() throws IOException;

}
