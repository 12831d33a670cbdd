/*
 * Holds the metadata of one content item in final fields set once by the constructor and exposed
 * unchanged through the ContentInfo getters. The fields have package access, so code in the same
 * package can read them directly as well as through the getters. ContentHistoryImpl builds on this
 * class and adds version data.
 */
package com.dorvavia.cm.client.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.UserId;

public class ContentInfoImpl implements ContentInfo
{
    /**
     * Package-private final fields: readable by same-package classes without a getter, and never
     * reassigned after construction.
     */
    final ContentId contentId;
    final boolean isVersioned;
    final String externalId;
    final UserId createdBy;
    final long creationTime;
    final int latestCommittedVersion;
    /**
     * Exposed as getSecurityParentId, so the field and getter names differ.
     */
    final ContentId securityId;
    final AclId aclId;

    public ContentInfoImpl(ContentId contentId, boolean isVersioned,
            String externalId, UserId createdBy, long creationTime,
            int latestCommittedVersion, ContentId securityId, AclId aclId)
    {
        this.contentId = contentId;
        this.isVersioned = isVersioned;
        this.externalId = externalId;
        this.createdBy = createdBy;
        this.creationTime = creationTime;
        this.latestCommittedVersion = latestCommittedVersion;
        this.securityId = securityId;
        this.aclId = aclId;
    }

    public ContentId getContentId()
    {
        return contentId;
    }

    public boolean isVersionedContent()
    {
        return isVersioned;
    }

    public String getExternalId()
    {
        return externalId;
    }

    public UserId getCreatedBy()
    {
        return createdBy;
    }

    public long getCreationTime()
    {
        return creationTime;
    }

    public int getLatestCommittedVersion()
    {
        return latestCommittedVersion;
    }

    /**
     * Returns the securityId field passed to the constructor.
     */
    public ContentId getSecurityParentId()
    {
        return securityId;
    }

    public AclId getAclId()
    {
        return aclId;
    }

    /**
     * Fields that may be null go through ObjectUtil.toString, and the creation time in
     * milliseconds is formatted by TimeUtil.toString instead of printed as a raw number.
     */
    public String toString()
    {
        return "ContentInfo(ID:" + contentId + ", VERSIONED:"
                + isVersioned + ", LATEST_COMMITTED:"
                + latestCommittedVersion + ", EXTERNAL_ID:"
                + ObjectUtil.toString(externalId) + ", CREATED_BY:"
                + ObjectUtil.toString(createdBy) + ", CREATION_TIME:"
                + TimeUtil.toString(creationTime) + ", SECURITY_ID:"
                + ObjectUtil.toString(securityId) + ", ACL_ID:"
                + ObjectUtil.toString(aclId) + ")";
    }
}
