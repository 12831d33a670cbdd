package com.dorvavia.cm.app.util.impl;

import com.dorvavia.user.server.PrincipalId;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for information about users and groups.
 */
public abstract class PrincipalInfo
{
    protected PrincipalId principalId;
    
    protected String name;
    
    /** Additional properties */
    private Map propertyMap;

    public PrincipalInfo(PrincipalId principalId, String name) {
        this.principalId = principalId;
        this.name = name;
    }
    
    public PrincipalId getPrincipalId() {
        return principalId;
    }

    public String getName()
    {
        return name;
    }
    
    /**
     * @return The value of an additional property, or null if not available.
     */
    public String getProperty(String name)
    {
        // Returns null both when no property has ever been set on this instance and when this name
        // has no value.
        if(propertyMap != null)
            return (String)propertyMap.get(name);
        else
            return null;
    }
    
    /**
     * Set an additional property.
     */
    public void setProperty(String name, String value)
    {
        // The map is created on the first set, so instances without properties carry no map.
        if(propertyMap == null)
            propertyMap = new HashMap();
        
        propertyMap.put(name, value);
    }    
}
