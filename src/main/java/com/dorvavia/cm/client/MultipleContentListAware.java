package com.dorvavia.cm.client;

import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Implemented by content types that can access Content Lists.
 *
 * Instances are of the following interfaces:
 * - Department
 * - InputTemplate
 * - ReferenceMetaData
 */
@PublicApi
public interface MultipleContentListAware
{
    /**
     * Looks up one content list by its relation type name.
     */
    ContentList getContentList(String relationType)
        throws CMException;

    /**
     * Names of the content lists this content has.
     */
    String[] getAvailableContentListNames()
        throws CMException;
}
