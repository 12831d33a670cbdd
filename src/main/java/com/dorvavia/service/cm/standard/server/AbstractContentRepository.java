/*
 * Holds the set of services that make up a content repository and hands them out through getters,
 * while each setter replaces one reference with no checks. The id factory and security service
 * start with standard implementations and the handled major ids start as an empty array. Every
 * other service is null until its setter is called, so callers must wire them before use. Workflow
 * and legacy services are kept as plain Object references.
 */
package com.dorvavia.service.cm.standard.server;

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
import com.dorvavia.service.cm.standard.StdSecurityService;

public class AbstractContentRepository implements ContentRepository
{
    /**
     * The getter returns this same array instance, not a copy. Changes a caller makes to the
     * returned array, or to an array passed to setHandledMajors, therefore show here.
     */
    protected int[] handledMajorsIds = new int[0];

    /**
     * Defaults to StdIdFactory, so getIdFactory returns a non-null value before any setter runs,
     * unless setIdFactory(null) is called.
     */
    protected IdFactory idFactory = new StdIdFactory();

    protected SecurityService securityService = new StdSecurityService();

    /**
     * This field and the ones below start as null, and each getter returns null until the matching
     * setter has been called.
     */
    protected MajorService majorService;

    protected ContentService contentService;

    protected LockService lockService;

    protected BatchService batchService;

    protected SearchService searchService;

    protected FileService fileService;

    protected ManagementService managementService;

    /**
     * Typed as Object, so callers must cast the value from getWorkflowService to whatever type was
     * stored.
     */
    protected Object workflowService;

    protected Object legacyService;

    public int[] getHandledMajorsIds() throws CMSServerException
    {
        return handledMajorsIds;
    }

    public IdFactory getIdFactory()
    {
        return idFactory;
    }

    public FileService getFileService()
    {
        return fileService;
    }

    public SecurityService getSecurityService()
    {
        return securityService;
    }

    public MajorService getMajorService()
    {
        return majorService;
    }

    public ContentService getContentService()
    {
        return contentService;
    }

    public LockService getLockService()
    {
        return lockService;
    }

    public BatchService getBatchService()
    {
        return batchService;
    }

    public SearchService getSearchService()
    {
        return searchService;
    }

    public ManagementService getManagementService()
    {
        return managementService;
    }

    public Object getWorkflowService()
    {
        return workflowService;
    }

    public Object getLegacyService()
    {
        return legacyService;
    }

    /**
     * Takes the array as is, and a null array is accepted and later returned by
     * getHandledMajorsIds. Although this method declares CMSServerException, nothing here throws
     * it.
     */
    public void setHandledMajors(int[] majors) throws CMSServerException
    {
        this.handledMajorsIds = majors;
    }

    public void setIdFactory(IdFactory idFactory)
    {
        this.idFactory = idFactory;
    }

    public void setSecurityService(SecurityService securityService)
    {
        this.securityService = securityService;
    }

    public void setMajorService(MajorService majorService)
    {
        this.majorService = majorService;
    }

    public void setContentService(ContentService contentService)
    {
        this.contentService = contentService;
    }

    public void setLockService(LockService lockService)
    {
        this.lockService = lockService;
    }

    public void setBatchService(BatchService batchService)
    {
        this.batchService = batchService;
    }

    public void setSearchService(SearchService searchService)
    {
        this.searchService = searchService;
    }

    public void setFileService(FileService fileService)
    {
        this.fileService = fileService;
    }

    public void setManagementService(ManagementService managementService)
    {
        this.managementService = managementService;
    }

    public void setWorkflowService(Object workflowService)
    {
        this.workflowService = workflowService;
    }

    public void setLegacyService(Object legacyService)
    {
        this.legacyService = legacyService;
    }

}
