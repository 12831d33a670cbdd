package com.dorvavia.cm.client;

import com.dorvavia.cm.VersionInfo;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface VersionReadAware {
    /**
     * Query for information about this version.
     *
     * @return null if the Content represented by this object does
     * not exist anymore
     *
     * @see Content#exists
     */
    VersionInfo getVersionInfo();

    /**
     * Get the version which is the latest consistent version
     */
    int getLatestCommittedVersion();

    /**
     * True when this object represents unversioned content.
     */
    boolean isUnversionedContent();

    /**
     * Reads one meta data value by group and component name.
     */
    String getMetaDataComponent(String mdCompGroup, String mdCompName)
        throws CMException;

    /**
     * Get the list of available meta data component groups.
     *
     * @return list of group names or null if there are no data components set
     */
    String[] getMetaDataComponentGroupNames()
        throws CMException;

    /**
     * Get the list of available meta data components in a certain group.
     *
     * @return list of component names or null if there are no data components set
     */
    String[] getMetaDataComponentNames(String componentGroupName)
        throws CMException;
}
