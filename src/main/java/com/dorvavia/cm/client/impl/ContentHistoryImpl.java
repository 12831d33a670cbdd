/*
 * Extends the basic content metadata with an array of per-version info and an unversioned version
 * number. The first constructor copies every field from an existing ContentInfo, so a history can
 * be built around a summary already in hand. The array passed in is stored and returned as the
 * same reference, so later changes made through either side are visible to the other.
 */
package com.dorvavia.cm.client.impl;

import com.dorvavia.cm.ContentHistory;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.common.lang.ArrayUtil;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.UserId;

public class ContentHistoryImpl extends ContentInfoImpl implements
        ContentHistory
{
    private static final long serialVersionUID = -4199773076372531394L;

    private final VersionInfo[] versionInfos;

    private final int unversionedVersion;

    public ContentHistoryImpl(ContentInfo contentInfo,
            VersionInfo[] versionInfos, int unversionedVersion)
    {
        // Pulls each field through the ContentInfo getters; getSecurityParentId feeds the
        // securityId parameter.
        this(contentInfo.getContentId(), contentInfo.isVersionedContent(),
                contentInfo.getExternalId(), contentInfo.getCreatedBy(),
                contentInfo.getCreationTime(), contentInfo
                        .getLatestCommittedVersion(), contentInfo
                        .getSecurityParentId(), contentInfo.getAclId(),
                versionInfos, unversionedVersion);
    }

    public ContentHistoryImpl(ContentId contentId, boolean isVersioned,
            String externalId, UserId createdBy, long creationTime,
            int latestCommittedVersion, ContentId securityId, AclId aclId,
            VersionInfo[] versionInfos, int unversionedVersion)
    {
        super(contentId, isVersioned, externalId, createdBy, creationTime,
                latestCommittedVersion, securityId, aclId);
        this.versionInfos = versionInfos;
        this.unversionedVersion = unversionedVersion;
    }

    public VersionInfo[] getVersionInfos()
    {
        return versionInfos;
    }

    /**
     * Scans the array in order and returns the first entry whose version equals the argument. For
     * versions {1, 2, 5}, asking for 3 returns null, as does any lookup on an empty array.
     */
    public VersionInfo getVersionInfo(int version)
    {
        for (int i = 0; i < versionInfos.length; i++) {
            if (version == versionInfos[i].getVersion()) {
                return versionInfos[i];
            }
        }

        return null;
    }

    public int getUnversionedVersion()
    {
        return unversionedVersion;
    }

    public String toString()
    {
        // Appends the version array to the base description, so the output holds every ContentInfo
        // field followed by each version entry.
        return "ContentHistory(" + super.toString() + ", VERSIONINFOS:"
                + ArrayUtil.toString(versionInfos) + ")";
    }
}
