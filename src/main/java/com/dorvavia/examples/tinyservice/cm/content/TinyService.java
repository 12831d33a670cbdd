/*
 * Wires a small content service: registers the majors content (0), article (1) and department (2)
 * with a major service, then builds the content service on the given storage directory. Only the
 * major and content services are provided; the batch, file, lock and search getters return null.
 */
package com.dorvavia.examples.tinyservice.cm.content;

import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.api.search.SearchService;

/**
 * Tiny Service providing a major service and a content service.
 */
public class TinyService
{
    protected TinyMajorService majorService = new TinyMajorService();
    protected TinyContentService contentService;

    /**
     * @param fileStorageDir directory of where to persistently store data.
     */
    public TinyService(String fileStorageDir)
    {
        // majorService is created by its field initializer, so it is ready before these
        // registrations run.
        majorService.addMajor("content", 0);
        majorService.addMajor("article", 1);
        majorService.addMajor("department", 2);
        contentService = new TinyContentService(fileStorageDir);
    }

    public MajorService getMajorService()
    {
        return majorService;
    }

    public ContentService getContentService()
    {
        return contentService;
    }

    public BatchService getBatchService()
    {
        return null;
    }

    public FileService getFileService()
    {
        return null;
    }

    public LockService getLockService()
    {
        return null;
    }

    public SearchService getSearchService()
    {
        return null;
    }

}
