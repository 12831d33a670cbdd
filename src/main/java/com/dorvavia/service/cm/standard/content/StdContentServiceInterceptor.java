/*
 * Wraps another ContentService and passes each call, with the same arguments, to that service. It
 * returns that service's result and lets its exceptions propagate unchanged. The wrapped service
 * is its only state. Subclasses can therefore override single methods to act around a call while
 * every other method passes straight through.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;

public class StdContentServiceInterceptor implements ContentService {
    /**
     * The delegate for every call. It is set once by the constructor and not checked for null, so
     * a null service makes each method throw NullPointerException when called.
     */
    private final ContentService _contentService;

    /**
     * The constructor is protected, so only subclasses or classes in this package can create an
     * instance.
     */
    protected StdContentServiceInterceptor(ContentService contentService) {
        _contentService = contentService;
    }

    /**
     * The versioned flag and the history hint go to the delegate as given; any range checks on the
     * hint happen there.
     */
    public ContentTransferCommand createNewContent(int major,
            boolean versioned, int maxVersionInfoHistoryHint, CMSubject caller)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException {
        return _contentService.createNewContent(major, versioned,
                maxVersionInfoHistoryHint, caller);
    }

    public ContentTransferCommand createContentTransferUpdateCommand(
            RealContentId lccid, ContentDataRead data,
            boolean updateSuppliedData, CMSubject subject)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException {
        return _contentService.createContentTransferUpdateCommand(lccid, data,
                updateSuppliedData, subject);
    }

    /**
     * This is the only method that declares no checked exceptions, matching the delegate's
     * signature.
     */
    public ContentTransferFilter createContentTransferFilter(
            boolean includeContentInfo, boolean includeVersionInfo,
            boolean includeContentData) {
        return _contentService.createContentTransferFilter(includeContentInfo,
                includeVersionInfo, includeContentData);
    }

    /**
     * This overload selects content by id, branch and view time. The one below takes a
     * RealContentId, and each forwards to the delegate's overload of the same shape.
     */
    public ContentTransfer getContent(ContentId contentId, int branchId,
            long viewTime, ContentTransferFilter filter, CMSubject caller)
            throws CMSServerException, CMSSecurityException {
        return _contentService.getContent(contentId, branchId, viewTime,
                filter, caller);
    }

    public ContentTransfer getContent(RealContentId contentId,
            ContentTransferFilter filter, CMSubject caller)
            throws CMSServerException, CMSSecurityException {
        return _contentService.getContent(contentId, filter, caller);
    }

    public ContentTransfer commit(ContentTransferCommand content,
            ContentTransferFilter filter, CMSubject caller)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException {
        return _contentService.commit(content, filter, caller);
    }

    /**
     * The array of removed version ids is the delegate's own array, returned without a copy.
     */
    public RealContentId[] removeContent(ContentId contentId, CMSubject caller)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException {
        return _contentService.removeContent(contentId, caller);
    }

    /**
     * Nothing is returned, so success is signalled only by the absence of an exception from the
     * delegate.
     */
    public void removeContentVersion(RealContentId vid, CMSubject caller)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException {
        _contentService.removeContentVersion(vid, caller);
    }

    public ContentId translateExternalId(String externalId, CMSubject caller)
            throws CMSServerException, CMSSecurityException {
        return _contentService.translateExternalId(externalId, caller);
    }

    public ContentHistory getContentHistory(ContentId id, CMSubject caller)
            throws CMSServerException, CMSSecurityException {
        return _contentService.getContentHistory(id, caller);
    }
}
