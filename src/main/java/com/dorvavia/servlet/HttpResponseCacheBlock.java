/*
 * Cache part for one captured block of an HTTP response: its text, headers, content type, length
 * and encoding, plus methods to replay the headers onto a response and the text onto a writer.
 */
package com.dorvavia.servlet;

import com.dorvavia.render.cache.CachePart;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

public interface HttpResponseCacheBlock extends CachePart {
    public long getCreateTime();
    public String getResponseText();
    public String getHeader(String name);
    public String getContentType();
    public int getContentLength();
    public String getCharacterEncoding();
    public void setResponseHeaders(HttpServletResponse r);
    public void writeResponse(Writer w) throws IOException;
}
