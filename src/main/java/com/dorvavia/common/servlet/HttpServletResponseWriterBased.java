/*
 * Implements HttpServletResponse over a caller-supplied PrintWriter, taking the writer and the
 * committed flag from ServletResponseWriterBased. Every cookie, header, status, error and redirect
 * setter only calls assertNotCommitted: it does nothing until flushBuffer sets the shared flag,
 * and after that it throws IllegalStateException. The query methods describe an empty response:
 * status 200, no headers, and URLs returned unchanged.
 */
package com.dorvavia.common.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Headers, cookies, status codes, redirects and errors are discarded after the commit check. Only
 * text written to the writer goes anywhere.
 */
public class HttpServletResponseWriterBased extends ServletResponseWriterBased implements
        HttpServletResponse {
    /**
     * The superclass keeps this writer and getWriter returns it, so text written there is the only
     * output.
     */
    public HttpServletResponseWriterBased(PrintWriter writer) {
        super(writer);
    }

    public void addCookie(Cookie cookie) {
        assertNotCommitted();
    }

    public void addDateHeader(String name, long date) {
        assertNotCommitted();
    }

    public void addHeader(String name, String value) {
        assertNotCommitted();
    }

    public void addIntHeader(String name, int value) {
        assertNotCommitted();
    }

    /**
     * Always false, since no header is ever stored.
     */
    public boolean containsHeader(String name) {
        return false;
    }

    /**
     * Returned unchanged; no session id is encoded.
     */
    public String encodeRedirectURL(String url) {
        return url;
    }

    public String encodeURL(String url) {
        return url;
    }

    public void sendError(int sc) throws IOException {
        // Nothing here sets the committed flag, so later setters still succeed until flushBuffer
        // is called.
        assertNotCommitted();
    }

    public void sendError(int sc, String msg) throws IOException {
        assertNotCommitted();
    }

    public void sendRedirect(String location) throws IOException {
        assertNotCommitted();
    }

    public void setDateHeader(String name, long date) {
        assertNotCommitted();
    }

    public void setHeader(String name, String value) {
        assertNotCommitted();
    }

    public void setIntHeader(String name, int value) {
        assertNotCommitted();
    }

    public void setStatus(int sc) {
        assertNotCommitted();
    }

    public void setStatus(int sc, String sm) {
        assertNotCommitted();
    }

    public String encodeRedirectUrl(String url) {
        // This spelling delegates to encodeRedirectURL, so both return the url unchanged.
        return encodeRedirectURL(url);
    }

    public String encodeUrl(String url) {
        return encodeURL(url);
    }

    public int getStatus() {
        // Fixed at SC_OK (200) because setStatus and sendError discard their codes.
        return SC_OK;
    }

    public String getHeader(String name) {
        // null is the value for an absent header, which matches containsHeader always returning
        // false.
        return null;
    }

    public Collection<String> getHeaders(String name) {
        return Collections.emptyList();
    }

    public Collection<String> getHeaderNames() {
        return Collections.emptyList();
    }
}
