/*
 * Serializable holder for what a list view shows about one content item: id, name, version and
 * lock info, free-form string properties, resource data, and two ordered action lists (plain
 * action names and JavaScript actions). Builders such as DefaultContentInfoBuilder and
 * ActionInfoBuilder fill it through the setters and add methods, and readers use the getters and
 * getIconSrc.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentInfo implements Serializable
{
    private static final long serialVersionUID = 1692423808008853505L;
    private ContentId id;
    /**
     * Stays false unless a builder sets it; DefaultContentInfoBuilder sets it to true for versions
     * without a commit date.
     */
    private boolean significantVersion;
    private String name;
    // Initialized lazily, may be null!
    private Map<String, String> propertyMap;
    private Map<?, ?> resourceData;
    private VersionInfo versionInfo;
    private LockInfo lockInfo;
    private List<String> actions;
    private List<JSAction> jsActions;

    public ContentInfo()
    {
        // Both action lists exist from construction, so the add methods need no null check, unlike
        // the property map.
        actions = new ArrayList<String>();
        jsActions = new ArrayList<JSAction>();
    }

    public ContentInfo(ContentId contentId)
    {
        this();
        this.id = contentId;
    }

    public ContentId getId()
    {
        return id;
    }

    public void setId(ContentId id)
    {
        this.id = id;
    }

    public void setVersionInfo(VersionInfo versionInfo)
    {
        this.versionInfo = versionInfo;
    }

    public VersionInfo getVersionInfo()
    {
        return versionInfo;
    }

    public void setSignificantVersion(boolean significantVersion)
    {
        this.significantVersion = significantVersion;
    }

    public boolean getSignificantVersion()
    {
        return significantVersion;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public LockInfo getLockInfo()
    {
        return lockInfo;
    }

    public void setLockInfo(LockInfo lockInfo)
    {
        this.lockInfo = lockInfo;
    }

    public String getProperty(String name)
    {
        // Reading before any setProperty call gives null without creating the map.
        if (propertyMap != null)
        {
            return propertyMap.get(name);
        }
        else
        {
            return null;
        }
    }

    public void setProperty(String name, String value)
    {
        if (propertyMap == null)
        {
            propertyMap = new HashMap<String, String>();
        }
        propertyMap.put(name, value);
    }

    public void addAction(String action)
    {
        actions.add(action);
    }

    public List<String> getActions()
    {
        // The field itself is returned, so a caller's changes to the list change this object; the
        // same holds for getJSActions.
        return actions;
    }

    public void addJSAction(JSAction jsAction)
    {
        jsActions.add(jsAction);
    }

    public List<JSAction> getJSActions()
    {
        return jsActions;
    }

    public void setResourceData(Map<?, ?> resourceData)
    {
        this.resourceData = resourceData;
    }

    public Map<?, ?> getResourceData()
    {
        return resourceData;
    }
    
    /**
     * Use the "iconSrc" property, falling back to the image directory
     * path followed by the "iconPath" property.
     */
    public String getIconSrc(OrchidContext oc)
    {
        // A "iconSrc" property, as set by DefaultContentInfoBuilder, takes priority over the
        // directory-plus-"iconPath" fallback.
        String iconSrc = getProperty("iconSrc");
        
        if (iconSrc == null) {
            iconSrc = oc.getPathHandler().getImageDirPath() +
                getProperty("iconPath");
        }
        
        return iconSrc;
    }
}
