/*
 * Stores one change-stamp string as a content item in a content service, found by an external id,
 * and can read it back or delete it. Each of set, get and remove first translates the external id
 * to a content id through the same helper. set then either updates the existing item's data or
 * creates a new item with that external id, and commits the command. The stamp lives in one named
 * component of the content data, so get and set must use the same group and name.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;

public class ChangeStamp
{
    /**
     * Group and name of the data component holding the stamp; set, createContent and get all
     * address it by this pair.
     */
    private static final String CHANGE_STAMP_NAME = "changeStamp";
    private static final String CHANGE_STAMP_GROUP = "p.ChangeStamp";

    /**
     * Creates new content when the external id does not resolve, or when the fetched item is null
     * or its status code is not 20000. Otherwise it builds an update that sets only the stamp
     * component on the item's real id. Both paths then share the view and commit steps below.
     */
    public void set(int major, String externalId, ContentService contentService, String changeStamp) throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        ContentId contentId = getContentId(contentService, externalId);

        ContentTransferCommand ctc = null;
        
        if (contentId == null) 
        {
            ctc = createContent(major, externalId, contentService, changeStamp);
        }
        else
        {
            ContentTransfer content = contentService.getContent(
                    contentId, 
                    -1, 
                    -1L,
                    StdContentTransferFilter.NOTHING_FILTER,
                    StdCMSubject.NOBODY_CALLER);
            
            if (content == null || content.getStatusCode() != 20000) 
            {
                ctc = createContent(major, externalId, contentService, changeStamp);
            }
            else
            {
                StdContentData stdContentData = new StdContentData();
                stdContentData.setComponent(CHANGE_STAMP_GROUP, CHANGE_STAMP_NAME, changeStamp);
                
                ctc = contentService.createContentTransferUpdateCommand(content.getRealContentId(), stdContentData, true, StdCMSubject.NOBODY_CALLER);
            }
        }
        
        // Both branches leave ctc non-null here, so creation and update go through the same view
        // and commit calls.
        ctc.addToView(0);
        
        contentService.commit(ctc, StdContentTransferFilter.NOTHING_FILTER, StdCMSubject.NOBODY_CALLER);
    }

    /**
     * Builds a new-content command in the given major carrying the external id and the stamp, but
     * does not commit it; set does that.
     */
    private ContentTransferCommand createContent(int major, String externalId, ContentService contentService, String changeStamp) throws CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        ContentTransferCommand ctc = contentService.createNewContent(major, true, 0, StdCMSubject.NOBODY_CALLER);
        
        ctc.setExternalId(externalId);
        
        StdContentData data = new StdContentData();
        
        data.setComponent(CHANGE_STAMP_GROUP, CHANGE_STAMP_NAME, changeStamp);

        ctc.setContentData(data);
        
        return ctc;
    }
    
    /**
     * Returns null when the external id is unknown or the item's status code is not 20000.
     * Otherwise it returns the stamp component, fetched with the data filter so that the content
     * data is present.
     */
    public String get(ContentService contentService, String externalId) throws CMSServerException, CMSSecurityException
    {
        ContentId contentId = getContentId(contentService, externalId);
        
        if (contentId == null) 
        {
            return null;
        }

        ContentTransfer content = contentService.getContent(
                contentId, 
                -1, 
                -1L,
                StdContentTransferFilter.DATA_FILTER,
                StdCMSubject.NOBODY_CALLER);
        
        if (content.getStatusCode() == 20000)
        {
            return content.getContentData().getComponent(CHANGE_STAMP_GROUP, CHANGE_STAMP_NAME);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * When the external id is unknown nothing happens, so a second remove is a no-op.
     */
    public void remove(ContentService contentService, String externalId) throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        ContentId contentId = getContentId(contentService, externalId);
        
        if (contentId != null)
        {
            contentService.removeContent(contentId, StdCMSubject.NOBODY_CALLER);
        }
    }
    
    private ContentId getContentId(ContentService contentService, String externalId) throws CMSServerException, CMSSecurityException
    {
        return contentService.translateExternalId(externalId, StdCMSubject.NOBODY_CALLER);
    }
}
