package com.dorvavia.service.cm.api.content;

/**
 * A content's info together with the infos of its versions, in commit id order.
 */
public interface ContentHistory extends ContentInfo
{
    VersionInfo[] getVersionInfos();

    /** Returns null if this history has no version with commitId. */
    VersionInfo getVersionInfo(long commitId);
}
