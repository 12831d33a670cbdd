/*
 * Defines what an external system must provide to be served as a content repository: content by
 * exact version or latest version, version history, change recording, file info and data, and a
 * connect step.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.service.cm.api.CMSApplicationException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;

import java.io.InputStream;

public interface ContentRepositoryAdapter
{
    /**
     * When called through the throttling proxy in ContentRepositoryAdapting, the first argument
     * must be an AdapterContextImpl or the call is rejected.
     */
    AdaptedContent getContent(AdapterContext context, RealContentId contentId, CMSubject subject)
            throws CMSServerException, CMSSecurityException;

    AdaptedContent getContentLatestVersion(AdapterContext context, ContentId id, CMSubject subject)
            throws CMSServerException, CMSSecurityException;

    /**
     * Receives the previously stored stamp as since, which is null before any stamp exists, and
     * returns the new stamp; the heartbeat stores the result only when it differs.
     */
    String recordChanges(AdapterContext adapterContext, ChangelistRecorder recorder, String since)
            throws CMSServerException, CMSApplicationException;

    VersionHistory getVersionHistory(AdapterContext adapterContext, ContentId id, CMSubject caller)
            throws CMSServerException, CMSSecurityException;
    
    void connect() throws Exception;
    
    AdaptedFileInfo getFileInfo(AdapterContext adapterContext, String path, int major, String baseDir);
    
    InputStream getFileData(AdapterContext adapterContext, String path, int major, String baseDir);
}
