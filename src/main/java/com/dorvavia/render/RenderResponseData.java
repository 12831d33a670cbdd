/*
 * Describes one captured segment of a rendered response: its text, headers, cookies, date headers,
 * status, content type and encoding, each set and read by name.
 */
package com.dorvavia.render;

public interface RenderResponseData {

    public String getResponseText();

    public void setResponseText(String text);
    
    public String getHeader(String name);

    public String[] getHeaderNames();

    public void setHeader(String name, String value);

    public String[] getCookieNames();

    public RenderCookie getCookie(String name);

    public String getCookieValue(String name);
    
    public boolean isCookiePersistent(String name);
    
    public void setCookie(String name, String value, boolean persistent);
        
    public void setDateHeader(String headerName, long headerValue);
    
    public long getDateHeader(String headerName);
    
    public String[] getDateHeaderNames();

    public void setStatus(int statusCode);

    public int getStatus();

    public void setContentType(String contentType);

    public String getContentType();

    public void setCharacterEncoding(String enc);

    public String getCharacterEncoding();

    /**
     * The collector removes a segment from its holder when this is still true after capture.
     */
    public boolean isEmpty();
}
