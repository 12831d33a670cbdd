/*
 * Runs each public operation of FileServiceCaching and, after a RuntimeIOException, retries it
 * once, first rebuilding the persistent metadata map through handleRuntimeException. Any other
 * RuntimeException is rethrown at once, and a failure during the retry goes to the caller.
 * uploadFile does not resend its stream on retry; it looks up the resulting file by its uri
 * instead.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.cm.client.FilenameEncoding;
import com.dorvavia.common.io.RuntimeIOException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.standard.storage.CMSStorageException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A wrapper that catches RuntimeIOException, clears the cache and tries again.
 */
public class FileServiceCachingIOSafe extends FileServiceCaching {
    private static final Logger LOG = LogUtil.getLog();

    public FileServiceCachingIOSafe(FileService original,
            File persistedStorageDir, long allowedOldness,
            FilenameEncoding filenameEncoding) throws IOException {
        super(original, persistedStorageDir, allowedOldness, filenameEncoding);
    }

    public FileServiceCachingIOSafe(FileService original,
            File persistedStorageDir, long allowedOldness, int memoryCacheSize,
            FilenameEncoding filenameEncoding) throws IOException {
        super(original, persistedStorageDir, allowedOldness, memoryCacheSize,
                filenameEncoding);
    }

    public FileServiceCachingIOSafe(FileService original,
            File persistedFileInfoStorage, ExtendedFileService cache,
            long allowedOldness, int memoryCacheSize) throws IOException {
        super(original, persistedFileInfoStorage, cache, allowedOldness,
                memoryCacheSize);
    }

    @Override
    public void sync() throws IOException {
        try {
            // If the flush itself raised the IO error, it runs again against the rebuilt map.
            super.sync();
        } catch (RuntimeException re) {
            handleRuntimeException(re);
            super.sync();
        }
    }

    @Override
    public FileInfo[] getFileInfos(String[] uris, CMSubject subject)
            throws CMSServerException, CMSSecurityException {
        try {
            // The retry repeats the whole batch, including uris that already succeeded before the
            // failure.
            return super.getFileInfos(uris, subject);
        } catch (RuntimeException re) {
            handleRuntimeException(re);
            return super.getFileInfos(uris, subject);
        }
    }

    @Override
    public FileInfo getFileInfo(String uri, CMSubject subject)
            throws CMSServerException, CMSSecurityException {
        try {
            return super.getFileInfo(uri, subject);
        } catch (RuntimeException re) {
            handleRuntimeException(re);
            return super.getFileInfo(uri, subject);
        }
    }

    @Override
    public InputStream getFile(String uri, CMSubject subject)
            throws CMSServerException, CMSSecurityException {
        try {
            return super.getFile(uri, subject);
        } catch (RuntimeException re) {
            handleRuntimeException(re);
            return super.getFile(uri, subject);
        }
    }

    /**
     * Strictly speaking not idempotent. We could imagine this:
     *
     * 1. double upload with no modifications in between
     * 2. the file is uploaded successfully
     * 3. the second upload fails
     * 4. we return the first one.
     *
     * It will still be correct in that it accurately represents what is still
     * in the storage.
     */
    @Override
    public FileInfo uploadFile(String scheme, String host, String path,
            InputStream is, String mimeType, CMSubject subject)
            throws CMSServerException, CMSSecurityException,
            CMSConflictException, IOException {
        try {
            return super.uploadFile(scheme, host, path, is, mimeType, subject);
        } catch (RuntimeException re) {
            // The first attempt may already have read the stream, so recovery checks whether
            // upstream now holds the file instead of uploading again.
            handleRuntimeException(re);

            try {
                // The uri is rebuilt from scheme, host and path with no fragment; a
                // URISyntaxException becomes IllegalArgumentException.
                String uri = (new URI(scheme, host, path, null)).toString();

                // Calls this class's getFileInfo, which itself retries once on a further
                // RuntimeIOException.
                FileInfo fileInfo = getFileInfo(uri, subject);

                // No file found means the first attempt did not complete; this is reported as a
                // storage error with code 60000.
                if (fileInfo == null) {
                    throw new CMSStorageException(60000,
                            "Failed to recover from RuntimeIOException during uploadFile("
                                    + uri + ")");
                }

                return fileInfo;
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Invalid uri: " + e);
            }
        }
    }

    @Override
    public FileInfo removeFile(String uri, CMSubject subject)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException {
        try {
            return super.removeFile(uri, subject);
        } catch (RuntimeException re) {
            handleRuntimeException(re);
            return super.removeFile(uri, subject);
        }
    }

    /**
     * Returns normally only for a RuntimeIOException whose rebuild succeeded, which lets the
     * caller retry. Other runtime exceptions are rethrown unchanged, and a failing rebuild becomes
     * CMSStorageException.
     */
    protected void handleRuntimeException(RuntimeException re)
            throws CMSStorageException {
        try {
            if (re instanceof RuntimeIOException) {
                LOG.log(Level.WARNING, "An IO error was detected. Clearing " +
                        "persistent file info cache before trying again.", re);

                clearPersistentFileInfoCache();

                LOG.warning("File info persistent cache cleared (retrying)");
            } else {
                throw re;
            }
        } catch (IOException ioe) {
            throw new CMSStorageException("Unable to repair persistent storage", ioe);
        }
    }
}
