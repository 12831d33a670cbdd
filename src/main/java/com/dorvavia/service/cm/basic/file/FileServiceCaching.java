/*
 * Wraps an upstream FileService with two layers of caching: FileInfoWrapper metadata entries,
 * which record when upstream was last checked and live in an in-memory LRU map, a persistent map
 * or both chained into one view, and the file bytes themselves, held in a second
 * ExtendedFileService. Reads first try getValidCachedFileInfo, which trusts an entry while it is
 * within the allowed age, and otherwise fall back to getFileInfo's upstream check, which compares
 * modified times and drops cached bytes that no longer match. getFile copies bytes from upstream
 * into the cache store only when the store lacks them, then serves the read from the store. Work
 * that changes one uri's cache state is done while holding that uri's lock from _uriLocks.
 * removeCachedFile removes metadata and bytes together.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.cm.client.FilenameEncoding;
import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.common.collections.HashMapPersistent;
import com.dorvavia.common.collections.LRUCache;
import com.dorvavia.common.collections.LockReferencePool;
import com.dorvavia.common.collections.MapChainer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSObjectWriter;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;
import com.dorvavia.service.cm.standard.file.StdFileInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This FileService implementation adds caching of files to the inner
 * wrapped FileService. 
 * <p>
 * 
 * If a file is not written to, but repeatedly read
 * a number of times, the file will be cached upon the first read and
 * subsequent reads will be faster.
 * 
 */
public class FileServiceCaching
        implements FileService {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Flag array for callers of getFileInfo that do not need to know whether bytes are cached;
     * whatever is written into it is discarded.
     */
    private static final boolean[] EMPTY_SHUTTLE = new boolean[1];

    /**
     * Default number of file infos kept in the memory cache.
     */
    static final int DEFAULT_FILEINFO_CACHE_SIZE = 4096;

    /**
     * Combined metadata view used for every lookup and update: the memory and persistent maps
     * chained with memory first, or whichever one exists, each wrapped by
     * Collections.synchronizedMap.
     */
    protected final Map<String, FileInfoWrapper> _fileInfoCache;
    /**
     * Null when the memory cache size is zero or negative.
     */
    protected final LRUCache<String, FileInfoWrapper> _fileInfoMemoryCache;
    /**
     * Null when no storage directory was given; close, sync and rebuild are called on this raw map
     * while holding the monitor of _fileInfoPersistentSyncMap.
     */
    protected final HashMapPersistent<String, FileInfoWrapper> _fileInfoPersistentCache;
    /**
     * Collections.synchronizedMap locks on the view itself, so synchronizing on this view keeps
     * close, sync and rebuild from overlapping any map operation made through it.
     */
    protected final Map<String, FileInfoWrapper> _fileInfoPersistentSyncMap;
    protected final FileService _original;
    /**
     * Store for downloaded file bytes, keyed by the same uri strings as the metadata maps.
     */
    protected final ExtendedFileService _cache;

    /**
     * Maximum age in milliseconds of a metadata entry before upstream is consulted again; zero or
     * negative disables expiry.
     */
    protected volatile long _allowedOldness;
    /**
     * When false, isNewEnough treats every entry as fresh, so upstream is not rechecked for uris
     * that already have an entry.
     */
    protected volatile boolean _timeoutEnabled = true;

    /**
     * Supplies the object synchronized on for a given uri before its cache state is read and
     * changed.
     */
    private final LockReferencePool<String> _uriLocks = new LockReferencePool<String>();

    /**
     * A caching file service that checks the original datastore for changes in 
     * the file after allowedOldness milliseconds (regardless how many lookups that
     * are performed in between) and caches the file info in 
     * persistedFileInfoStorage, keeping no more than 
     * memoryCacheSize file infos registered in memory at the same time,
     * and using the specified cache for storing the downloaded 
     * files.  
     * 
     * @param original          the FileService upstream to use as
     *                          backend for data 
     */
    public FileServiceCaching(FileService original,
                              File persistedFileInfoStorage,
                              ExtendedFileService cache,
                              long allowedOldness, int memoryCacheSize)
            throws IOException {
        _original = original;
        _cache = cache;
        _allowedOldness = allowedOldness;

        // Either setup may return null: a size of zero or less gives no memory map, and a null
        // directory gives no persistent map.
        _fileInfoMemoryCache = setupMemoryCache(memoryCacheSize);
        _fileInfoPersistentCache = setupPersistentCache("fileinfo",
                persistedFileInfoStorage);

        // The synchronized persistent view is kept in its own field so the maintenance methods can
        // lock the same monitor the chained map uses for it.
        _fileInfoPersistentSyncMap = sync(_fileInfoPersistentCache);
        _fileInfoCache = linkCaches(sync(_fileInfoMemoryCache),
                _fileInfoPersistentSyncMap);

        // Reached only when memoryCacheSize <= 0 and persistedFileInfoStorage is null, since
        // linkCaches returns null only when both maps are missing.
        if (_fileInfoCache == null) {
            throw new IllegalArgumentException(
                    "Neither memory cache nor persistent cache for FileInfo");
        }

        LOG.config("Caching fileservice using " + cache + " as cache and " + allowedOldness + " as TTL");

    }

    /**
     * A caching file service that checks the original datastore for changes in 
     * the file after allowedOldness milliseconds (regardless how many lookups that
     * are performed in between) and caches the file info in 
     * persistedFileInfoStorage, keeping no more than 
     * DEFAULT_FILEINFO_CACHE_SIZE file infos registered in memory at the same time,
     * and using the same directory for storing the downloaded 
     * files.  
     * 
     * @param original          the FileService upstream to use as
     *                          backend for data 
     */
    public FileServiceCaching(FileService original,
                              File persistedFileInfoStorage,
                              long allowedOldness, FilenameEncoding filenameEncoding)
            throws IOException {
        // Keeps up to DEFAULT_FILEINFO_CACHE_SIZE (4096) metadata entries in memory.
        this(original, persistedFileInfoStorage,
                allowedOldness, DEFAULT_FILEINFO_CACHE_SIZE, filenameEncoding);
    }

    public FileServiceCaching(FileService original,
                              File persistedFileInfoStorage,
                              long allowedOldness, int memoryCacheSize, FilenameEncoding filenameEncoding)
            throws IOException {
        // File bytes go to a local disk service rooted at the same directory as the persistent
        // metadata map.
        this(original, persistedFileInfoStorage,
                getFileServiceForCache(persistedFileInfoStorage, filenameEncoding),
                allowedOldness, memoryCacheSize);
    }

    private static FileServiceLocalDisk getFileServiceForCache(
            File fileInfoStorage, FilenameEncoding filenameEncoding) throws IOException {
        // NUMBERED selects the numbered layout; every other encoding is passed on to the raw
        // layout.
        switch (filenameEncoding) {
            case NUMBERED:
                return new FileServiceLocalDiskNumbered(fileInfoStorage);

            default:
                return new FileServiceLocalDiskRaw(fileInfoStorage,
                        filenameEncoding);
        }
    }

    private static <K, V> LRUCache<K, V> setupMemoryCache(int size)
    {
        return (size > 0) ? new LRUCache<K, V>(size) : null;
    }

    private static <K, V> HashMapPersistent<K, V> setupPersistentCache(
            String name, File dir) throws IOException
    {
        return (dir != null) ? new HashMapPersistent<K, V>(dir, name) : null;
    }

    private static <K, V> Map<K, V> linkCaches(Map<K, V> memoryCache,
            Map<K, V> persistentCache)
    {
        // Both present gives a chained map with memory first; otherwise the result is the one that
        // exists, or null when neither does.
        return (memoryCache != null && persistentCache != null) ? MapChainer.chain(
            memoryCache, persistentCache) : (memoryCache != null) ? memoryCache
            : persistentCache;
    }

    private static <K, V> Map<K, V> sync(Map<K, V> cache)
    {
        return (cache != null) ? Collections.synchronizedMap(cache) : null;
    }

    public void setAllowedOldness(long t)
    {
        _allowedOldness = t;
        LOG.config("Changing TTL to: " + t);
    }

    /**
     * Looks up each uri in turn through getFileInfo, so each may reach upstream; a missing file
     * leaves null in its slot, and an exception for one uri aborts the whole batch.
     */
    public FileInfo[] getFileInfos(String[] uri, CMSubject subject)
            throws CMSServerException, CMSSecurityException {
        FileInfo[] result = new FileInfo[uri.length];

        for (int i = 0; i < uri.length; i++) {
            result[i] = getFileInfo(uri[i], subject);
        }

        return result;
    }

    public FileInfo getFileInfo(String uri, CMSubject subject)
            throws CMSServerException, CMSSecurityException {
        return getFileInfo(uri, subject, EMPTY_SHUTTLE);
    }

    /**
     * Returns a data stream for the specified uri.
     */
    public InputStream getFile(String uri, CMSubject subject)
            throws CMSServerException, CMSSecurityException {
        // A fresh array per call keeps the "bytes already cached" answer private to this request.
        boolean[] hasCachedFileData = new boolean[1];

        FileInfo fi = getFileInfo(uri, subject, hasCachedFileData);

        if (fi != null) {
            // A lookup that had to ask upstream leaves the flag false even when bytes are cached,
            // so the locked recheck below settles it from the now-fresh metadata entry before any
            // download.
            if (!hasCachedFileData[0]) {
                Object lock = _uriLocks.get(uri);

                synchronized (lock) {
                    getValidCachedFileInfo(uri, subject, hasCachedFileData);

                    if (!hasCachedFileData[0]) {
                        // Runs only when the recheck still finds no bytes, so a download already
                        // finished by another holder of this uri's lock is not repeated.
                        InputStream file = _original.getFile(uri, subject);

                        try {
                            // Returns null when upstream gave no stream, and in that case also
                            // clears this uri's cache entries.
                            fi = uploadFileToCache(uri, fi, file, subject);
                        } finally {
                            try {
                                if (file != null) {
                                    file.close();
                                }
                            } catch (IOException e) {
                                // A failure to close the upstream stream becomes a server error
                                // with code 50000; being thrown from finally, it replaces any
                                // exception raised by the upload.
                                throw new CMSServerException(50000, e);
                            }
                        }

                        if (fi == null) {
                            return null;
                        }
                    }
                }
            }

            // Bytes are served from the cache store; if the copy into it failed and was only
            // logged, this returns null.
            return getCachedFile(uri, subject);
        } else {
            return null;
        }
    }

    public FileInfo uploadFile(String scheme, String host, String path,
                               InputStream is, String mimeType, CMSubject subject)
            throws CMSServerException,
            CMSSecurityException,
            CMSConflictException, IOException {
        FileInfo fileInfo = null;

        // With a local disk cache the upload is staged there first, so a single read of the stream
        // can feed both upstream and the cache; with other caches the file is downloaded back from
        // upstream after the upload.
        if (_cache instanceof FileServiceLocalDisk) {
            fileInfo = uploadFile((FileServiceLocalDisk) _cache, scheme, host,
                    path, is, mimeType, subject);
        } else {
            fileInfo = _original.uploadFile(scheme, host, path, is, mimeType,
                    subject);

            if (fileInfo != null) {
                String uri = fileInfo.getURI();
                Object lock = _uriLocks.get(uri);

                synchronized (lock) {
                    // Refetch the uploaded file from the original into the cache
                    removeCachedFile(uri, subject);

                    // getFile refills the cache from upstream; the returned stream is only closed,
                    // because its contents are not needed here.
                    InputStream dummy = getFile(uri, subject);

                    if (dummy != null) {
                        dummy.close();
                    }
                }
            }
        }

        if (fileInfo != null) {
            // Stores a new wrapper, which resets the upstream check time for the uploaded file to
            // now.
            cacheFileInfo(fileInfo.getURI(), fileInfo);

        }

        return fileInfo;
    }

    public FileInfo removeFile(String uri, CMSubject subject)
            throws CMSServerException,
            CMSSecurityException,
            CMSNotFoundException,
            CMSConflictException {
        // The cache entries are cleared in finally, even when upstream throws, so the next read of
        // this uri goes back to upstream unless that removal itself failed.
        Object lock = _uriLocks.get(uri);

        synchronized (lock) {
            try {
                return _original.removeFile(uri, subject);
            } finally {
                removeCachedFile(uri, subject);
            }
        }
    }

    public void enableCacheRefresh() {
        _timeoutEnabled = true;
    }

    public void disableCacheRefresh() {
        _timeoutEnabled = false;
    }

    /**
     * Clean up any caches we've started.
     */
    public void close() throws IOException {
        // Does nothing without a persistent map; holding the view's monitor keeps any map call
        // from overlapping the close.
        if (_fileInfoPersistentSyncMap != null) {
            synchronized (_fileInfoPersistentSyncMap) {
                _fileInfoPersistentCache.close();
            }
        }
    }

    /**
     * Synchronize caches with disk.
     */
    public void sync() throws IOException {
        // Holds the same monitor as close, so the flush cannot overlap a map operation.
        if (_fileInfoPersistentSyncMap != null) {
            synchronized (_fileInfoPersistentSyncMap) {
                _fileInfoPersistentCache.sync();
            }
        }
    }

    /**
     * You can call this if you suspect there have been IO errors.
     */
    public void clearPersistentFileInfoCache()
            throws IOException
    {
        // FileServiceCachingIOSafe calls this after a RuntimeIOException, before it retries the
        // failed operation.
        if (_fileInfoPersistentSyncMap != null) {
            synchronized (_fileInfoPersistentSyncMap) {
                _fileInfoPersistentCache.rebuild();
            }
        }
    }

    public CollectionStatistics getFileInfoMemoryCacheStatistics()
    {
        return (_fileInfoMemoryCache != null) ? _fileInfoMemoryCache
                .getStatistics() : null;
    }

    public CollectionStatistics getFileInfoPersistentCacheStatistics()
    {
        return (_fileInfoPersistentCache != null) ? _fileInfoPersistentCache
                .getStatistics() : null;
    }

    /**
     * Double-checked lookup: a fresh metadata entry is returned without contacting upstream;
     * otherwise, under the uri lock, upstream's info decides whether cached bytes are still valid,
     * and upstream's info is what is returned. Only getValidCachedFileInfo sets the flag true, and
     * the upstream path can leave it false.
     */
    protected FileInfo getFileInfo(String uri, CMSubject subject,
                                   boolean[] hasCachedFileData)
            throws CMSServerException, CMSSecurityException {
        FileInfo cachedFi = getValidCachedFileInfo(uri, subject,
                hasCachedFileData);

        if (cachedFi == null) {
            Object lock = _uriLocks.get(uri);

            synchronized (lock) {
                cachedFi = getValidCachedFileInfo(uri, subject,
                        hasCachedFileData);

                if (cachedFi != null) {
                    return cachedFi;
                }

                // The entry may be present but stale here; storing it again wraps it anew, which
                // resets its check time to now before upstream is asked.
                cachedFi = _fileInfoCache.get(uri);

                if (cachedFi != null) {
                    cacheFileInfo(uri, cachedFi);
                }

                FileInfo origFi = _original.getFileInfo(uri, subject);

                // The file is gone upstream, so its bytes and metadata are dropped and a later
                // read cannot serve them.
                if (origFi == null) {
                    removeCachedFile(uri, subject);
                    hasCachedFileData[0] = false;
                    return null;
                }

                // A modified-time mismatch, or no entry at all, removes the cached bytes and
                // records upstream's info; for example, cached modified time 1000 against upstream
                // 2000 drops the bytes, so the next getFile downloads again.
                if ((cachedFi == null) || cachedFi.getModifiedTime() != origFi.getModifiedTime()) {
                    hasCachedFileData[0] = false;
                    removeCachedFile(uri, subject);
                    cacheFileInfo(uri, origFi);
                } else {
                    // The file is unchanged: any cached bytes are touched in the cache store, and
                    // the entry refreshed above is kept.
                    if (_cache.getFileInfo(uri, subject) != null) {
                        _cache.touchFile(uri, subject);
                    }
                }

                return origFi;
            }
        } else {
            return cachedFi;
        }
    }

    /**
     * Returns the cached entry only while isNewEnough holds, and then reports whether the cache
     * store has the bytes; a stale entry yields null and leaves the flag as it was.
     */
    protected FileInfo getValidCachedFileInfo(String uri, CMSubject subject,
                                              boolean[] hasCachedFileData)
            throws CMSServerException, CMSSecurityException {
        FileInfoWrapper realFileInfo = _fileInfoCache.get(uri);

        if (realFileInfo != null) {
            if (realFileInfo.isNewEnough(_timeoutEnabled, _allowedOldness)) {
                hasCachedFileData[0] = _cache.getFileInfo(uri, subject) != null;
            } else {
                realFileInfo = null;
            }
        } else {
            // Bytes in the cache store with no metadata entry cannot be validated, so they are
            // removed; the check is repeated under the uri lock so that an entry added in the
            // meantime keeps its bytes.
            Object lock = _uriLocks.get(uri);

            synchronized (lock) {
                if (_fileInfoCache.get(uri) == null) {
                    FileInfo cacheFileInfo = _cache.getFileInfo(uri, subject);

                    if (cacheFileInfo != null) {
                        removeCachedFile(uri, subject);
                    }
                }
            }
        }

        return realFileInfo;
    }

    /**
     * Stores the fileinfo in the right caches. 
     */
    protected void cacheFileInfo(String uri, FileInfo info) {
        // Wraps the info anew on each call, stamping the current time as the last upstream check.
        _fileInfoCache.put(uri, new FileInfoWrapper(info));
    }

    protected InputStream getCachedFile(String uri, CMSubject subject)
            throws CMSServerException, CMSSecurityException {
        // Null when the cache store has no bytes for the uri.
        InputStream is = _cache.getFile(uri, subject);

        if (is == null) {
            return null;
        }

        DataInputStream dataIn = new DataInputStream(is);

        return dataIn;
    }

    protected FileInfo uploadFileToCache(String uri, FileInfo fi,
                                         InputStream data, CMSubject subject)
            throws CMSServerException, CMSSecurityException {
        // If either input is missing, the uri's cache entries are cleared and null is returned,
        // which getFile turns into a null result.
        if (fi == null || data == null) {
            removeCachedFile(uri, subject);

            return null;
        }

        try {
            try {
                // The cache store is addressed by the scheme, host and path parsed from the uri; a
                // malformed uri becomes IllegalArgumentException.
                URI uriProper = new URI(uri);
                
                _cache.uploadFile(uriProper.getScheme(), uriProper.getHost(), uriProper.getPath(),
                        data, fi.getMimeType(), subject);
                // Metadata is stored only after the bytes were stored; IO and conflict failures
                // are logged, and fi is still returned without storing metadata again here.
                cacheFileInfo(uri, fi);
            } catch (IOException ioe) {
                LOG.log(Level.WARNING, "Cache error ", ioe);
            } catch (CMSConflictException ce) {
                LOG.log(Level.WARNING, "Cache conflict ", ce);
            }

            return fi;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid uri: " + uri + " (" + e + ")");
        }
    }

    /**
     * Stages the incoming stream in the local disk store under a tmp uri, then reads that copy
     * twice: once to upload to upstream and once to fill the cache under the uri upstream
     * assigned. The tmp copy is removed in finally whatever the outcome.
     */
    protected FileInfo uploadFile(FileServiceLocalDisk persistentCache,
                                  String scheme, String host, String path,
                                  InputStream data, String mimeType,
                                  CMSubject subject)
            throws CMSServerException,
            CMSSecurityException,
            CMSConflictException, IOException {
        FileInfo tmpFi = persistentCache.uploadFile("tmp", "tmp", null, data,
                mimeType, subject);

        try {
            InputStream is = persistentCache.getFile(tmpFi.getURI(), subject);
            FileInfo origFi;

            try {
                origFi = _original.uploadFile(scheme, host, path, is, mimeType, subject);
            } finally {
                is.close();
            }

            String uri = origFi.getURI();
            Object lock = _uriLocks.get(uri);
            FileInfo info;

            // The copy into the cache happens under the lock of upstream's uri, so readers that
            // take that lock wait for the new bytes.
            synchronized (lock) {
                is = persistentCache.getFile(tmpFi.getURI(), subject);

                try {
                    uploadFileToCache(uri, origFi, is, subject);
                } finally {
                    is.close();
                }

                cacheFileInfo(uri, origFi);
                info = origFi;
            }

            return info;
        } finally {
            persistentCache.removeFile(tmpFi.getURI(), subject);
        }
    }

    protected void removeCachedFile(String uri, CMSubject subject) {
        try {
            // Every exception is swallowed here. A not-found is silent and other failures are only
            // logged. On a not-found the info entry is still removed; on other failures it is kept.
            _cache.removeFile(uri, subject);
            _fileInfoCache.remove(uri);
        } catch (CMSNotFoundException nfe) {
            _fileInfoCache.remove(uri);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to remove file from cache: " + uri, e);
        }
    }

    /**
     * Metadata entry held in the caches: a copy of a FileInfo plus the time upstream was last
     * consulted for it, with its own serialized form.
     */
    static class FileInfoWrapper
            extends StdFileInfo {
        static final long serialVersionUID = -6587552896686464283L;

        long _lastUpdateTime; // Last time the original FileService was checked for this file.

        /**
         * Leaves _lastUpdateTime at 0, so an entry made this way and not filled by readExternal
         * counts as stale under any positive allowedOldness while timeout is enabled.
         */
        public FileInfoWrapper() {
        }

        public FileInfoWrapper(FileInfo info) {
            super(info);
            _lastUpdateTime = System.currentTimeMillis();
        }

        /**
         * Fresh when expiry is disabled or allowedOldness <= 0; otherwise fresh while the elapsed
         * time is within the limit. With allowedOldness 60000 and a check at 1000, the entry is
         * fresh at 61000 and stale at 61001.
         */
        public boolean isNewEnough(boolean timeoutEnabled, long allowedOldness) {
            return !timeoutEnabled || allowedOldness <= 0 || System.currentTimeMillis() - _lastUpdateTime <= allowedOldness;
        }

        public void writeExternal(ObjectOutput out)
                throws IOException {
            // Layout is version id, mime type, uri, five longs ending with the last check time,
            // then a checksum flag and its bytes; readExternal reads them in the same order.
            out.writeInt(StdCMSObjectBroker.EXTENDED_FILEINFO_CLASS_VERSION_ID);
            CMSObjectWriter.writeRawString(out, true, _mimeType);
            out.writeUTF(_uri);
            out.writeLong(_length);
            out.writeLong(_creationTime);
            out.writeLong(_modifiedTime);
            out.writeLong(_accessTime);
            out.writeLong(_lastUpdateTime);

            boolean hasCheckSum = _checksum != null;

            out.writeBoolean(hasCheckSum);

            if (hasCheckSum) {
                // Written at its full length but read back as exactly 16 bytes, so a stored
                // checksum must be 16 bytes long for the stream to stay aligned.
                out.write(_checksum);
            }
        }

        @SuppressWarnings("deprecation")
        public void readExternal(ObjectInput in)
                throws IOException {
            int classVersionId = in.readInt();

            // Only the current version carries a mime type and the old id gets null; any id other
            // than the old one is passed to assertClassVersion against the current id.
            if (classVersionId == StdCMSObjectBroker.EXTENDED_FILEINFO_CLASS_VERSION_ID) {
                _mimeType = StdCMSObjectBroker.readRawString(in, true);
            }

            if (classVersionId == StdCMSObjectBroker.EXTENDED_FILEINFO_CLASS_VERSION_OLD_ID) {
                _mimeType = null;
            } else {
                StdCMSObjectBroker.assertClassVersion(
                        StdCMSObjectBroker.EXTENDED_FILEINFO_CLASS_VERSION_ID,
                        classVersionId);
            }

            _uri = in.readUTF();
            _length = in.readLong();
            _creationTime = in.readLong();
            _modifiedTime = in.readLong();
            _accessTime = in.readLong();
            // The check time is persisted too, so entries loaded from disk keep their age.
            _lastUpdateTime = in.readLong();

            if (in.readBoolean()) {
                _checksum = new byte[16];
                in.readFully(_checksum);

            } else {
                _checksum = null;
            }
        }
    }
}
