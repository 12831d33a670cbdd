/*
 * Persists each content's history and each version's data as separate serialized blobs through a
 * FileService, filling in the parent's six hooks. A write serializes into an in-memory buffer with
 * StdCMSObjectBroker and then uploads it in one call. A read opens the stored file, deserializes
 * it and closes it. Each hook synchronizes on the pool lock for its id and builds the path from
 * that lock's reference id. A missing file on load yields null, and failures are wrapped in
 * CMSStorageIOException.
 */
package com.dorvavia.service.cm.basic.storage;

import com.dorvavia.common.collections.LockReferencePool;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.basic.file.FileServiceLocalDiskRaw;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdIdFactory;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentHistory;
import com.dorvavia.service.cm.standard.storage.CMSStorageIOException;
import com.dorvavia.service.cm.standard.storage.ContentStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A content storage that stores serialized content history and content data in
 * a service accessible through the FileService interface.
 */
public class ContentStorageFileService extends AbstractContentStorageSerializer
    implements ContentStorage
{
    /**
     * Suffixes reuse the parent's names, giving file names like "<id>.cdr" and "<id>.cmd".
     */
    public static final String CONTENT_DATA_SUFFIX = CONTENT_DATA_NAME;
    public static final String CONTENT_META_DATA_SUFFIX = CONTENT_META_DATA_NAME;

    /**
     * Produces the string form of an id that becomes the file name; shared by all instances.
     */
    protected static final IdFactory ID_FACTORY = new StdIdFactory();

    /**
     * Passed with the id's minor value to createFilePath to build the subdirectory part of each
     * path.
     */
    protected static final int ID_LOG_MOD_SIZE = 2;

    protected final FileService _localStorage;

    /**
     * Constructs a content storage that stores serialized content history and
     * content data in files below the given directory. The files are spread
     * over subdirectories derived from the minor id; the file name is the id's
     * string representation with the suffix ".cmd" for content history and
     * ".cdr" for content data.
     */
    public ContentStorageFileService(File storageDirectory)
    {
        // Convenience constructor that wraps the directory in a raw local-disk file service.
        this(new FileServiceLocalDiskRaw(storageDirectory));
    }

    public ContentStorageFileService(FileServiceLocalDiskRaw localStorage)
    {
        _localStorage = localStorage;
    }

    @Override
    protected StdContentData loadStdContentData(RealContentId inCid)
        throws CMSServerException, CMSStorageIOException
    {
        LockReferencePool<RealContentId>.Lock rcidLock = _locks.getRealContentIdLock(inCid);

        synchronized (rcidLock) {
            String path = createContentDataPath(rcidLock.getLockReference());

            try {
                DataInputStream in = openInput(path);

                // A null stream means no file exists for this version, and the parent reads the
                // returned null as absent data.
                if (in == null) {
                    return null;
                }

                try {
                    return StdCMSObjectBroker.readContentDataRead(in, false);
                } finally {
                    // Closed in finally, so the stream is released even when deserialization
                    // throws.
                    in.close();
                }
            } catch (IOException ioe) {
                // IOExceptions from opening or reading are wrapped; the message carries the lock's
                // string form.
                throw new CMSStorageIOException("Unable to load content " + rcidLock, ioe);
            }
        }
    }

    @Override
    protected void storeContentData(ContentDataRead cd)
        throws CMSStorageIOException
    {
        RealContentId inCid = cd.getRealContentId();

        LockReferencePool<RealContentId>.Lock rcidLock = _locks.getRealContentIdLock(inCid);
        
        synchronized (rcidLock) {
            String path = createContentDataPath(rcidLock.getLockReference());

            try {
                // Serializing fully into memory before upload means a serialization failure
                // uploads nothing.
                ByteArrayOutputStream data = new ByteArrayOutputStream();

                DataOutputStream out = new DataOutputStream(data);

                try {
                    StdCMSObjectBroker.writeContentDataRead(out, false, cd);
                } finally {
                    out.close();
                }

                _localStorage.uploadFile("local", null, path, new ByteArrayInputStream(data.toByteArray()),
                        null, null);

            } catch (Exception ioe) {
                throw new CMSStorageIOException("Unable to store content " + cd, ioe);
            }
        }
    }

    @Override
    protected void deleteContentData(RealContentId inCid)
        throws CMSStorageIOException
    {
        LockReferencePool<RealContentId>.Lock rcidLock = _locks.getRealContentIdLock(inCid);

        synchronized (rcidLock) {
            String path = createContentDataPath(rcidLock.getLockReference());

            // delete returns false both for a missing file and for a failed removal, so deleting
            // data that was never stored throws.
            if (!delete(path)) {
                throw new CMSStorageIOException("Unable to delete ContentData " + rcidLock);
            }
        }
    }

    @Override
    protected StdContentHistory loadStdContentHistory(ContentId inCid)
        throws CMSStorageIOException
    {
        LockReferencePool<ContentId>.Lock cidLock = _locks.getContentIdLock(inCid);
        
        synchronized (cidLock) {
            String path = createContentHistoryPath(cidLock.getLockReference());

            try {
                DataInputStream in = openInput(path);

                if (in == null) {
                    return null;
                }

                try {
                    return StdCMSObjectBroker.readContentHistory(in, false);
                } finally {
                    in.close();
                }
            } catch (IOException ioe) {
                throw new CMSStorageIOException("Unable to load content " + cidLock, ioe);
            }
        }
    }

    @Override
    protected void storeContentHistory(StdContentHistory cmd)
        throws CMSStorageIOException
    {
        LockReferencePool<ContentId>.Lock cidLock = _locks.getContentIdLock(cmd.getContentId());
        
        synchronized (cidLock) {
            String path = createContentHistoryPath(cidLock.getLockReference());

            try {
                ByteArrayOutputStream data = new ByteArrayOutputStream();

                DataOutputStream out = new DataOutputStream(data);

                try {
                    StdCMSObjectBroker.writeContentHistory(out, false, cmd);
                } finally {
                    out.close();
                }

                _localStorage.uploadFile("local", null, path, new ByteArrayInputStream(data.toByteArray()), null,
                        null);

            } catch (Exception ioe) {
                throw new CMSStorageIOException("Unable to store content " + cmd, ioe);
            }
        }
    }

    @Override
    protected void deleteContentHistory(ContentId inCid)
    {
        LockReferencePool<ContentId>.Lock cidLock = _locks.getContentIdLock(inCid);
        
        synchronized (cidLock) {
            String path = createContentHistoryPath(cidLock.getLockReference());

            String errorMessage = "Unable to delete ContentHistory for " + inCid;
            boolean deleted = false;
            
            try {
                deleted = delete(path);
            } catch (Exception e) {
                throw new CMSStorageIOException(errorMessage, e);
            }
            
            // A delete that reports no file removed is also treated as a failure.
            if (!deleted) {
                throw new CMSStorageIOException(errorMessage);
            }
        }
    }
    
    @Override
    public void sync()
    {
    }

    @Override
    public void close()
    {
    }

    @Override
    public ContentStorage.Statistics getStatistics()
    {
        // A new inner Statistics is returned on each call; it does not use the parent's abstract
        // Statistics.
        return new Statistics();
    }

    public class Statistics
        implements ContentStorage.Statistics
    {
        @Override
        public int getNumberOfStoredContentMetaDatas()
        {
            // -1 is returned because this storage keeps no counts.
            return -1;
        }

        @Override
        public int getNumberOfStoredContentDatas()
        {
            return -1;
        }
    }

    protected DataInputStream openInput(String path) throws IOException
    {
        InputStream in;

        try {
            in = _localStorage.getFile(path, null);
        } catch (Exception e) {
            // Converts any exception from getFile into an IOException with the original as cause,
            // so the load hooks' IOException handlers wrap it.
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }

        if(in != null) {
            return new DataInputStream(in);
        } else {
            return null;
        }
    }

    protected boolean delete(String path)
    {
        try {
            FileInfo info = _localStorage.removeFile(path, null);
            // A null FileInfo from removeFile counts as nothing deleted.
            return info !=null;
        } catch (Exception e) {
            // Every exception is turned into false, so the caller cannot tell an error from a
            // missing file.
            return false;
        }
    }

    protected String createContentHistoryPath(ContentId cid)
    {
        // The id is copied into a StdContentId before its minor value and string form are taken.
        ContentId safeCid = new StdContentId(cid);
        
        String fileName = ID_FACTORY.createStringRepresentation(safeCid) + "." +
                CONTENT_META_DATA_SUFFIX;

        // The path is the directory from createFilePath for the minor id with "/" and
        // ID_LOG_MOD_SIZE, followed by "/" and "<id string>.cmd".
        return FileServiceLocalDiskRaw.createFilePath(safeCid.getMinor(),
                "/",
                ID_LOG_MOD_SIZE) + "/" + fileName;
    }

    protected String createContentDataPath(RealContentId rcid)
    {
        // Same scheme as the history path, built from the real content id and ending in ".cdr".
        RealContentId safeRcid = new StdRealContentId(rcid);
        
        String fileName = ID_FACTORY.createStringRepresentation(safeRcid) + "." +
            CONTENT_DATA_SUFFIX;

        return FileServiceLocalDiskRaw.createFilePath(safeRcid.getMinor(),
                 "/",
                 ID_LOG_MOD_SIZE) + "/" + fileName;
    }
}
