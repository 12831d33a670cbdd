package com.dorvavia.cm.servlet.impl;

/**
 * Simple class representing meta data about how to present a response to a client.
 */
public interface ResponseHeader
{

    /**
     * Gets the latest modification date (LMD) of the content represented by this header.
     */
    public long getLastModified();
    
    /**
     * Sets the latest modification date (LMD) of the content represented by this header.
     */
    public void setLastModified(long newValue);
    
    /**
     * Returns an URL to where an updated representation of the content represented by
     * this header can be found. <code>null</code> if not set.
     */
    public String getLocation();
    
    /**
     * Sets an URL to where an updated representation of the content represented by
     * this header can be found.
     */
    public void setLocation(String newValue);
    
    /**
     * Returns an URL to where another representation of the content represented by
     * this header can be found. <code>null</code> if not set.
     */
    public String getContentLocation();
    
    /**
     * Sets an URL to where another representation of the content represented by
     * this header can be found.
     */
    public void setContentLocation(String newValue);
    
    /**
     * Gets a client nolonger than which the content represented by this header must not
     * be cached. <code>-1<code> if client shall determine rule to apply.
     */
    public int getMaxAge();
    
    /**
     * Sets a client nolonger than which the content represented by this header must not
     * be cached.
     */
    public void setMaxAge(int newValue);

    /**
     * Gets the hash of the content represented by this header. <code>null</code> if to be
     * calculated by application clients.
     */
    public String getETag();

    /**
     * Sets the hash of the content represented by this header.
     */
    public void setETag(String newValue);
    
    /**
     * Gets the ACL of the content represented by this header. <code>null</code> if 
     * inherited. 
     */
    public String getAccessLevel();

    /**
     * Sets the ACL of the content represented by this header.
     */
    public void setAccessLevel(String newValue);

    /**
     * Sets the content type.
     */
    public void setContentType(String contentType);
    
    /**
     * Gets the content type.
     */
    public String getContentType();
}
