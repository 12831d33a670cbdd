/*
 * Serves file metadata and file streams from the external repository. A file URI is parsed into a
 * content id and a path, and the content id is mapped to the repository's native id. The adapter
 * is then asked for the file at that native id, commit number and path. getFileInfo returns null
 * for unknown content or a missing file rather than throwing, and getFileInfos repeats that lookup
 * for each URI. Uploads and removals throw CMSServerException with code 50000.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.ejb.cm.ServiceLegacyUtil;
import com.dorvavia.ejb.cm.file.ContentFileIdentifier;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.standard.file.StdFileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * An implementation of the file service that uses the adapter to fetch files.
 */
public class FileServiceAdapting implements FileService {
    
    /**
     * A non-static inner class, so each instance also holds a reference to the enclosing service;
     * it carries the parsed native id, commit number and path from parseUri to the adapter calls.
     */
    public class AdapterFileIdentifier {
        final String nativeId;
        final String path;
        /**
         * Taken from the URI's commit id, cast from long to int.
         */
        final int version;

        public AdapterFileIdentifier(String nativeId, int version, String path) {
            this.nativeId = nativeId;
            this.version = version;
            this.path = path;
        }
    }

    private final ContentRepositoryAdapter _adapter;
    private final AdapterContextFactory _adapterContextFactory;
    private IdFactory _idFactory;

    public FileServiceAdapting(ContentRepositoryAdapter adapter,
            AdapterContextFactory contextFactory, IdFactory idFactory) {
        this._adapter = adapter;
        this._adapterContextFactory = contextFactory;

        this._idFactory = idFactory;
    }

    public FileInfo getFileInfo(String uri, CMSubject subject)
            throws CMSServerException, CMSSecurityException {
        
        // parseUri returns null when the content id has no native counterpart, and that null is
        // passed on to the caller.
        AdapterFileIdentifier fileIdentifier = parseUri(uri, subject);
        
        if (fileIdentifier == null) {
            return null;
        }
        
        // A second adapter context is built here; parseUri already made one for the same subject
        // and dropped it.
        AdaptedFileInfo info = _adapter.getFileInfo(_adapterContextFactory
                .newAdapterContext(subject), fileIdentifier.nativeId, fileIdentifier.version, fileIdentifier.path);

        if (info == null) {
            return null;
        }

        // The reported URI is the caller's original string; mime type, size and the three times
        // all come from the adapter, with one field left null.
        return new StdFileInfo(uri, info.getMimeType(),
                info.getSize(), null, info.getCreationTime(), 
                info.getModifiedTime(), info.getAccessTime());
    }

    private AdapterFileIdentifier parseUri(String uri, CMSubject subject)
            throws CMSServerException, CMSSecurityException {
        final ContentFileIdentifier parsed;
        
        try {
            // The legacy parser splits the URI into a RealContentId and a path, using the id
            // factory to build the id.
            parsed = ServiceLegacyUtil.parseURI(_idFactory,
                    new URI(uri));
        } catch (URISyntaxException e) {
            // A string that the URI constructor rejects is reported as code 50200, with the text
            // in the message and the parse error as cause.
            throw new CMSServerException(
                    50200,
                    "Invalid file URI: " + uri, e);
        }

        AdapterContextImpl context = _adapterContextFactory
                .newAdapterContext(subject);

        // The lookup uses the content id without its commit; the commit travels separately as the
        // version number.
        String nativeId = context.getContentAdapter().lookup(parsed.getRealContentId().getContentId());
        
        if (nativeId == null) {
            return null;
        }
        
        AdapterFileIdentifier fileIdentifier = new AdapterFileIdentifier(nativeId,
                (int) parsed.getRealContentId().getCommitId(), parsed.getPath());
        return fileIdentifier;
    }

    public FileInfo[] getFileInfos(String[] uris, CMSubject subject)
            throws CMSServerException, CMSSecurityException {
        // Results line up with the input, so infos[i] answers uris[i] and is null where nothing
        // was found; an exception on any URI aborts the whole batch.
        FileInfo[] infos = new FileInfo[uris.length];
        
        for (int i = 0; i < uris.length; i++) {
            infos[i] = getFileInfo(uris[i], subject);
        }

        return infos;
    }

    public InputStream getFile(String uri, CMSubject subject)
            throws CMSServerException, CMSSecurityException {
        AdapterFileIdentifier fileIdentifier = parseUri(uri, subject);
        
        if (fileIdentifier == null) {
            return null;
        }
        
        // The adapter's stream, or null, is returned directly without wrapping.
        return _adapter.getFileData(_adapterContextFactory.newAdapterContext(subject),
                fileIdentifier.nativeId, fileIdentifier.version, fileIdentifier.path);
    }

    public FileInfo uploadFile(String scheme, String host, String path,
            InputStream data, String mimeType, CMSubject subject)
            throws CMSServerException, CMSSecurityException,
            CMSConflictException, IOException {
        throw new CMSServerException(50000,
                "Unsupported operation");
    }

    public FileInfo removeFile(String uri, CMSubject subject)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException {
        throw new CMSServerException(50000,
                "Unsupported operation");
    }
}
