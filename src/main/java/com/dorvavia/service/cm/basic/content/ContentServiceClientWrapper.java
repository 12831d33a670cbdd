/*
 * Content service interceptor that builds transfer commands locally and asks the wrapped service
 * first only when preallocated ids are supported. In that mode the delegate's command is kept if
 * it looks complete. Otherwise a local command is built through ContentServiceUtil, carrying over
 * any preallocated id the delegate returned. Transfer filters are always built locally.
 */
package com.dorvavia.service.cm.basic.content;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.standard.content.StdContentServiceInterceptor;

import java.util.logging.Logger;

public class ContentServiceClientWrapper extends StdContentServiceInterceptor
{
    protected static final String CLASS = ContentServiceClientWrapper.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Fixed at construction; when false, the delegate is never consulted for commands and no
     * preallocated id is passed on.
     */
    public final boolean _preAllocIdSupport;

    /**
     * Delegating content service interceptor 
     */
    public ContentServiceClientWrapper(ContentService contentService, boolean preAllocIdSupport)
    {
        super(contentService);
        this._preAllocIdSupport = preAllocIdSupport;
    }

    public ContentTransferCommand createContentTransferUpdateCommand(
            RealContentId latestCommittedId, ContentDataRead contentDataRead,
            boolean updateSuppliedContentData, CMSubject caller)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException
    {
        ContentTransferCommand ctc = null;
        RealContentId preAlloc = null;

        if (_preAllocIdSupport)
        {
            ctc = super.createContentTransferUpdateCommand(latestCommittedId,
                    contentDataRead, updateSuppliedContentData, caller);
            preAlloc = ctc != null ? ctc.getPreAllocatedId() : null;
        }

        // Rebuilds when the delegate gave nothing or disagrees on whether content data is present.
        // For example, a non-null contentDataRead with a returned command whose content data is
        // null is replaced by a local update command that still carries the delegate's
        // preallocated id.
        if(ctc == null || (contentDataRead != null) != (ctc.getContentData() != null)) {
            ctc = ContentServiceUtil.createContentTransferUpdateCommand(latestCommittedId,
                contentDataRead, updateSuppliedContentData, preAlloc);
        }

        return ctc;
    }

    public ContentTransferFilter createContentTransferFilter(
            boolean includeContentInfo, boolean includeVersionInfo,
            boolean includeContentData)
    {
        return ContentServiceUtil.createContentTransferFilter(includeContentInfo, includeVersionInfo,
            includeContentData);
    }

    public ContentTransferCommand createNewContent(int major,
            boolean versioned, int maxVersionInfoHistoryHint, CMSubject caller)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException
    {
        ContentTransferCommand ctc = null;
        RealContentId preAlloc = null;

        if (_preAllocIdSupport)
        {
            ctc = super.createNewContent(major, versioned, maxVersionInfoHistoryHint, caller);
            preAlloc = ctc != null ? ctc.getPreAllocatedId() : null;
        }

        // Unlike the update case, a new-content command is rebuilt whenever it lacks content data,
        // whatever the input. preAlloc is null if the delegate was not asked or returned null.
        if(ctc == null || ctc.getContentData() == null) {
            ctc = ContentServiceUtil.createNewContentTransferCommand(major, versioned,
                maxVersionInfoHistoryHint, preAlloc);
        }
        
        return ctc;
    }
}
