/*
 * Contract for inserting a reference to a source content into a section content list at a given
 * index, with content-manager failures surfacing as the declared exceptions.
 */
package com.dorvavia.cm.webservice.publish;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.collections.ContentList;

public interface ContentListPublisher
{
    void publishInList(ContentId source, ContentList sectionContentList,
            int position) throws CMException, ContentOperationFailedException,
            OperationNotAllowedException;
    
}
