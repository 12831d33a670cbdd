/*
 * Groups the services one repository offers for the majors it handles, so a caller, or a wrapper
 * such as the timing layer, reaches each service through one object.
 */
package com.dorvavia.service.cm.api.server;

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

/**
 * A content repository: the set of services that serve a group of majors.
 */
public interface ContentRepository
{
    int[] getHandledMajorsIds() throws CMSServerException;

    IdFactory getIdFactory();

    FileService getFileService();

    SecurityService getSecurityService();

    MajorService getMajorService();

    ContentService getContentService();

    LockService getLockService();

    BatchService getBatchService();

    SearchService getSearchService();

    ManagementService getManagementService();

    /**
     * Typed Object, as getLegacyService is, so users name the interface themselves. The legacy
     * timing wrapper does this with WorkflowService and LegacyService.
     */
    Object getWorkflowService();

    Object getLegacyService();
}
