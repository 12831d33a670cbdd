package com.dorvavia.service.cm.legacy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The workflow info of the versions of one content, looked up by commit id.
 */
public class ContentWorkflowInfo implements Serializable
{
    static final long serialVersionUID = 1L;

    private final Map<Long, VersionWorkflowInfo> _versions = new HashMap<Long, VersionWorkflowInfo>();

    public ContentWorkflowInfo()
    {
    }

    /**
     * Adds or replaces the info of the version vwi describes.
     */
    public synchronized void addVersionWorkflowInfo(VersionWorkflowInfo vwi)
    {
        _versions.put(Long.valueOf(vwi.getContentId().getCommitId()), vwi);
    }

    /**
     * The info of the version with the commit id, or null if not known.
     */
    public synchronized VersionWorkflowInfo getVersionWorkflowInfo(long commitId)
    {
        return _versions.get(Long.valueOf(commitId));
    }

    public synchronized String toString()
    {
        return "ContentWorkflowInfo(" + _versions.values() + ")";
    }
}
