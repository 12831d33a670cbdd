package com.dorvavia.service.cm.api.file;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stores and reads files addressed by uri (scheme://host/path).
 */
public interface FileService
{
    /**
     * Opens the file; the caller must close the stream.
     */
    public InputStream getFile(String uri, CMSubject subject)
        throws CMSServerException, CMSSecurityException;

    public FileInfo getFileInfo(String uri, CMSubject subject)
        throws CMSServerException, CMSSecurityException;

    /**
     * One entry per uri, in the same order.
     */
    public FileInfo[] getFileInfos(String[] uris, CMSubject subject)
        throws CMSServerException, CMSSecurityException;

    /**
     * Stores the data at scheme://host/path; a null path lets the service pick one.
     */
    public FileInfo uploadFile(String scheme, String host, String path, InputStream data, String mimeType,
                               CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSConflictException, IOException;

    public FileInfo removeFile(String uri, CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;
}
