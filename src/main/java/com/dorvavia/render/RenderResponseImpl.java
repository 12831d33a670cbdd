/*
 * Writes a response as plain text lines on a PrintWriter: every header becomes a "name: value"
 * line. Status, content type, encoding, cookies and date headers are all written through
 * setHeader; status, content type and encoding are also kept for the getters.
 */
package com.dorvavia.render;

import com.dorvavia.common.lang.TimeUtil;

import java.io.PrintWriter;
import java.util.Date;

public class RenderResponseImpl implements RenderResponse {

    protected PrintWriter _printWriter;
    
    protected int _status;
    
    /**
     * Reported until setCharacterEncoding is called; the default value is never written as a
     * header.
     */
    protected String _characterEncoding = "UTF-8";
    
    protected String _contentType;

    public RenderResponseImpl(PrintWriter pw) {
        _printWriter = pw;
    }

    public String toString() {
        return "Response@" + hashCode();
    }
    
    public PrintWriter getWriter() {
        return _printWriter;
    }

    public void setHeader(String name, String value) {
        getWriter().println(name + ": " + value);
    }
    
    public void setCookie(String name, String value, boolean persistent) {
        setHeader("Cookie", "name=" + name + ",value=" + value + 
                  ",isPersistent=" + persistent);
    }
    
    /**
     * Ends the header block with an empty line, which separates text written afterwards from the
     * header lines.
     */
    public void flushHeaders() {
        getWriter().println();
    }
    
    public void setStatus(int statusCode) {
        setHeader("Status", String.valueOf(statusCode));
        
        _status = statusCode;
    }
    
    public int getStatus() {
        return _status;
    }
    
    /**
     * The milliseconds value is formatted with TimeUtil's RFC 822 formatter before it is written
     * as a header.
     */
    public void setDateHeader(String headerName, long headerValue) {
        setHeader(headerName, 
                  TimeUtil.RFC_822_DATETIME_FORMATTER.format(
                      new Date(headerValue)));
    }
    
    public void setContentType(String contentType) {
        setHeader("Content-Type", contentType);
        
        _contentType = contentType;
    }
    
    public String getContentType() {
        return _contentType;
    }

    public void setCharacterEncoding(String characterEncoding) {
        setHeader("Character-Encoding", characterEncoding);
        
        _characterEncoding = characterEncoding;
    }
    
    public String getCharacterEncoding() {
        return _characterEncoding;
    }
}
