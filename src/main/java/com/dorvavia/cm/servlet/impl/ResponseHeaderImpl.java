/*
 * Mutable holder of response metadata that implements ResponseHeader with plain field reads and
 * writes. Setters store values as given, without validation, and getters return the last value set
 * or the field's default.
 */
package com.dorvavia.cm.servlet.impl;

/**
 * A java bean representing the headers belonging to a response.
 */
public class ResponseHeaderImpl 
    implements ResponseHeader
{    
    /**
     * -1 marks a last-modified date that has never been set.
     */
    private long _lastModified = -1;
    /**
     * null leaves the ETag for the application's clients to calculate.
     */
    private String _etag = null;
    /**
     * null means the access level is inherited.
     */
    private String _accessLevel = null;
    /**
     * -1 lets the client decide which caching rule applies.
     */
    private int _maxAge = -1;
    /**
     * Both locations default to null, which the getters report as not set.
     */
    private String _location;
    private String _contentLocation;
    /**
     * A header whose type is never set still carries UTF-8 plain text; calling
     * setContentType(null) replaces this default with null.
     */
    private String _contentType = "text/plain;charset=UTF-8";
        
    /**
     * {@inheritDoc}
     */
    public long getLastModified()
    {
        return _lastModified;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setLastModified(long newValue)
    {
        _lastModified = newValue;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getETag()
    {
        return _etag;
    }

    /**
     * {@inheritDoc}
     */
    public void setETag(String newValue)
    {
        _etag = newValue;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getAccessLevel()
    {
        return _accessLevel;
    }

    /**
     * {@inheritDoc}
     */
    public void setAccessLevel(String newValue)
    {
        _accessLevel = newValue;
    }
        
    /**
     * {@inheritDoc}
     */
    public int getMaxAge()
    {
        return _maxAge;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setMaxAge(int newValue)
    {
        _maxAge = newValue;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getLocation()
    {
        return _location;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setLocation(String newValue)
    {
        _location = newValue;
    }

    /**
     * {@inheritDoc}
     */
    public String getContentLocation()
    {        
        return _contentLocation;
    }

    /**
     * {@inheritDoc}
     */
    public void setContentLocation(String newValue)
    {
        _contentLocation = newValue;
    }

    /**
     * {@inheritDoc}
     */
    public void setContentType(String contentType)
    {
        _contentType = contentType;
    }

    /**
     * {@inheritDoc}
     */
    public String getContentType()
    {
        return _contentType;
    }
}
