/*
 * Mutable holder for the default major name and cache size used when pojo managers are built. The
 * copy constructor takes both values from another instance.
 */
package com.dorvavia.model.pojo.cm;

import java.util.logging.Logger;

public class PojoSettings
{
    protected static final String CLASS = PojoSettings.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * These defaults apply when no setter is called: a cache size of 4096 and the major name
     * "Article".
     */
    int _cacheSize = 4096;
    
    String _defaultMajorName = "Article";

    public PojoSettings()
    {
    }
    
    public PojoSettings(PojoSettings pojoSettings)
    {
        // Only a null source is rejected. Null names or negative cache sizes are copied without
        // checks.
        if (pojoSettings == null)
            throw new IllegalArgumentException("Can't copy null settings");
        
        setDefaultMajorName(pojoSettings.getDefaultMajorName());
        setCacheSize(pojoSettings.getCacheSize());
    }

    public void setDefaultMajorName(String defaultMajorName)
    {
        _defaultMajorName = defaultMajorName;
    }

    public String getDefaultMajorName()
    {
        return _defaultMajorName;
    }
    
    public void setCacheSize(int cacheSize)
    {
        _cacheSize = cacheSize;
    }
    
    public int getCacheSize()
    {
        return _cacheSize;
    }
    
    public String toString()
    {
        return "<defaultMajorName=" + getDefaultMajorName() + ", " +
            "cacheSize=" + getCacheSize() + ">";
    }
}
