/*
 * Holds metadata for one content item as a JAXB-annotated bean: its creation time, the id of its
 * latest version and whether it is versioned.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.service.cm.api.RealContentId;

import javax.xml.bind.annotation.XmlElement;

public class ContentMetadata
{
    private long _creationTime;
    private RealContentId _latestVersion;
    /**
     * Content counts as versioned until setVersioned(false) is called.
     */
    private boolean _isVersioned = true;
    
    @XmlElement
    public long getCreationTime()
    {
        return _creationTime;
    }
    
    public void setCreationTime(long creationTime)
    {
        _creationTime = creationTime;
    }
    
    @XmlElement
    public RealContentId getLatestVersion()
    {
        return _latestVersion;
    }
    
    public void setLatestVersion(RealContentId latestVersion)
    {
        _latestVersion = latestVersion;
    }

    public boolean isVersioned()
    {
        return _isVersioned;
    }

    public void setVersioned(boolean isVersioned)
    {
        _isVersioned = isVersioned;
    }
}
