package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Implementations supply the reference metadata for entries added to a content list. They are
 * called once per inserted item, before the entry is stored at the given index.
 */
@PublicApi
public interface ContentListInsertionHook
{
    /**
     * Called for each content list add operation when an item is inserted. 
     * 
     * @param contentId The content id of the content whose reference is being 
     * added to the list.
     * 
     * @param groupName The content list parameter name.
     * 
     * @param index The index in the content list where the content reference 
     * will be inserted. 
     * 
     * @return A reference meta data content id pointing out a reference meta 
     * data that will be created with each content list entry. 
     * 
     * @throws CMException if there was an error getting more info about the 
     * content to be added.
     */
    public ContentId onInsert(VersionedContentId contentId, String groupName,
            int index) throws CMException;
}
