/*
 * Describes a content item by its versioned id, its version info and its name; id and name lookups
 * may throw CMException.
 */
package com.dorvavia.siteengine.standard.content;

import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;

public interface ContentBaseModelTypeDescription {
    VersionedContentId getContentId() throws CMException;
    
    VersionInfo  getVersionInfo();
    
    String getName() throws CMException;
}
