/*
 * Publishes a content into a list by wrapping the source id in a new ContentReference and adding
 * it to the list at the requested index, after rejecting negative positions.
 */
package com.dorvavia.cm.webservice.publish;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;

public class ContentListPublisherImpl implements ContentListPublisher
{
    public ContentListResolver contentListResolver;
    
    public ContentListPublisherImpl(PolicyCMServer cmServer, ContentListResolver contentListResolver)
    {
        this.contentListResolver = contentListResolver;
    }

    @Override
    public void publishInList(ContentId source, ContentList sectionContentList, int position)
            throws CMException, ContentOperationFailedException,
            OperationNotAllowedException
    {
        // Only negative indices are rejected here; an index past the end of the list is left to
        // the list's add to handle.
        if (position < 0)
        {
            throw new IllegalArgumentException("Negative value on position is not allowed");
        }
        
        ContentReference ref = new ContentReference();
        ref.setReferredContentId(source);
        sectionContentList.add(position, ref);
    }
}
