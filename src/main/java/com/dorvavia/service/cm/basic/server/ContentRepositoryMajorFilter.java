/*
 * Narrows a target repository to a list of majors. External id translation in the content service
 * returns null for ids outside the list. A null list means every major is accepted, while
 * getHandledMajorsIds then reports null. The list can be swapped at runtime through
 * setHandeledMajorIds.
 */
package com.dorvavia.service.cm.basic.server;

import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.standard.content.StdContentServiceInterceptor;

public class ContentRepositoryMajorFilter extends ContentRepositoryIntercepting implements ContentRepository {

    /**
     * Null means every major passes isHandledMajor.
     */
    private volatile int[] _handledMajors;

    public ContentRepositoryMajorFilter(ContentRepository rep, int[] handledMajors) {
        super(rep);

        setHandeledMajorIds(handledMajors);
    }

    /**
     * Returns the previous list. During construction the field is not yet set, so that result is
     * null.
     */
    public int[] setHandeledMajorIds(int[] handledMajors) {
        int[] oldHandeledMajorIds = getHandledMajorsIds();

        _handledMajors = handledMajors;

        return oldHandeledMajorIds;
    }

    /**
     * Linear scan of the list: a null list accepts every major, and an empty array rejects all of
     * them.
     */
    public boolean isHandledMajor(int major) {
        if (_handledMajors != null) {
            for (int m = 0; m < _handledMajors.length; m++) {
                if (_handledMajors[m] == major) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }


    public boolean isHandledMajor(ContentId cid) {
        return isHandledMajor(cid.getMajor());
    }

    public boolean isHandledMajor(RealContentId rcid) {
        return isHandledMajor(rcid.getMajor());
    }

    protected class FilteredContentService extends StdContentServiceInterceptor {

        public FilteredContentService(ContentService cs) {
            super(cs);
        }

        @Override
        public ContentId translateExternalId(String externalId, CMSubject subject) throws CMSSecurityException {
            ContentId cid = super.translateExternalId(externalId, subject);

            // Ids whose major is outside the list are turned into null, like an id that did not
            // translate.
            return (cid != null ? (ContentRepositoryMajorFilter.this.isHandledMajor(cid) ? cid : null) : null);
        }
    }

    /**
     * Wraps the target's content service in a new filter on each call.
     */
    @Override
    public ContentService getContentService() throws CMSServerException {
        return new FilteredContentService(super.getContentService());
    }

    @Override
    public int[] getHandledMajorsIds() throws CMSServerException {
        // Returns the stored array itself, or null. Unlike the base class, it does not ask the
        // target.
        return (_handledMajors != null ? _handledMajors : null);
    }
}
