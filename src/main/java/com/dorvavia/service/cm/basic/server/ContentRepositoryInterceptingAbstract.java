/*
 * Forwards each ContentRepository service getter and the handled-majors query to whatever
 * getTarget returns, so a subclass overrides only the parts it changes. Services are fetched from
 * the target on every call, not cached here. The id factory is the one exception: it comes from
 * this layer, not the target.
 */
package com.dorvavia.service.cm.basic.server;

import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.SecurityService;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.api.management.ManagementService;
import com.dorvavia.service.cm.api.search.SearchService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.standard.StdIdFactory;

public abstract class ContentRepositoryInterceptingAbstract implements ContentRepository {

    /**
     * Called anew by every forwarding method, so the result must stay valid for the repository's
     * lifetime.
     */
    public abstract ContentRepository getTarget();

    @Override
    public int[] getHandledMajorsIds() throws CMSServerException {
        return getTarget().getHandledMajorsIds();
    }

    /**
     * Returns a fresh StdIdFactory on every call instead of asking the target.
     */
    @Override
    public IdFactory getIdFactory() {
        return new StdIdFactory();
    }

    @Override
    public FileService getFileService() {
        return getTarget().getFileService();
    }

    @Override
    public SecurityService getSecurityService() {
        return getTarget().getSecurityService();
    }

    @Override
    public MajorService getMajorService() {
        return getTarget().getMajorService();
    }

    @Override
    public ContentService getContentService() {
        return getTarget().getContentService();
    }

    @Override
    public LockService getLockService() {
        return getTarget().getLockService();
    }

    @Override
    public BatchService getBatchService() {
        return getTarget().getBatchService();
    }

    @Override
    public SearchService getSearchService() {
        return getTarget().getSearchService();
    }

    @Override
    public ManagementService getManagementService() {
        return getTarget().getManagementService();
    }

    @Override
    public Object getWorkflowService() {
        return getTarget().getWorkflowService();
    }

    @Override
    public Object getLegacyService() {
        return getTarget().getLegacyService();
    }
}
