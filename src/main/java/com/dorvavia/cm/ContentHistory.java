package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Meta data about a history (set of content versions).
 */
@PublicApi
public interface ContentHistory extends ContentInfo
{
    /**
     * Get meta data about some or all the versions of the
     * history.
     *
     * @return all or some of VersionInfo's related to a content history
     */
    VersionInfo[] getVersionInfos();


    /**
     * Meta data for the one version with the given number.
     */
    VersionInfo getVersionInfo(int version);

    /**
     * Get the highest unversioned version.
     */
    int getUnversionedVersion();
}
