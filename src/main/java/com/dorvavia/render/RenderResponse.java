package com.dorvavia.render;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Represents the outgoing response to the user agent.
 */
@PublicApi
public interface RenderResponse
{
    /**
     * Return the writer to send output to the useragent.
     */
    public PrintWriter getWriter() throws IOException;

    /**
     * Set a HTTP header.
     */
    public void setHeader(String key, String value);

    /**
     * Set a HTTP cookie.
     * @param name        name of cookie
     * @param value       value of cookie
     * @param persistent  allow cookie to be set also when no output written
     */
    public void setCookie(String name, String value, boolean persistent);

       /**
        * Send any buffered headers for the response.
        */
    public void flushHeaders() throws IOException;

    /**
     * Set a HTTP header to a date value.
     * @param key        key of header
     * @param date       date as returned by System.currentTimeMillis
     */
    public void setDateHeader(String key, long date);

    /**
     * Set the http status to return to the useragent.
     * @param status     a HttpServletResponse status as defined int the servlet API
     */
    public void setStatus(int status);

    /**
     * Get the http status that will be returned to the useragent.
     * Default http status is 200.
     * @return a HTTPServletResponse status as defined int the servlet API
     */
    public int getStatus();

    /**
     * Set the content type
     */
    public void setContentType(String contentType);

    /**
     * Get the content type
     */
    public String getContentType();

    /**
     * Character encoding of the response, reported next to the content type.
     */
    public String getCharacterEncoding();
}
