/*
 * Implements the public ContentStorage operations on top of six abstract hooks that load, store
 * and delete a per-content history and per-version data. A subclass backs these hooks with a real
 * medium. Metadata stores are read-modify-write cycles on one history object, done under the lock
 * for the content id. Loads build their result from the history and the data. Deletes remove
 * version data before they remove or rewrite the history. Locks come from the shared _locks pool,
 * which subclasses also use inside their hooks.
 */
package com.dorvavia.service.cm.basic.storage;

import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.common.collections.LockReferencePool;
import com.dorvavia.service.cm.api.CMSNotImplementedException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.basic.ContentIdPool;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.content.StdContentHistory;
import com.dorvavia.service.cm.standard.content.StdContentTransfer;
import com.dorvavia.service.cm.standard.content.StdVersionInfo;
import com.dorvavia.service.cm.standard.storage.CMSStorageException;
import com.dorvavia.service.cm.standard.storage.CMSStorageIOException;
import com.dorvavia.service.cm.standard.storage.ContentStorage;

public abstract class AbstractContentStorageSerializer implements ContentStorage {

    /**
     * Name for version data; the file-based subclass uses it as the data file suffix.
     */
    public static final String CONTENT_DATA_NAME = "cdr";

    /**
     * Name for content history (metadata); the file-based subclass uses it as the history file
     * suffix.
     */
    public static final String CONTENT_META_DATA_NAME = "cmd";

    /**
     * Pool of per-id lock objects, shared with subclasses. This class and the file-based subclass
     * synchronize on the lock for an id around each read-modify-write.
     */
    protected final ContentIdPool _locks = new ContentIdPool();
    
    /**
     * Must return null when nothing is stored for the id, because loadContentTransfer treats null
     * as absent data.
     */
    protected abstract ContentDataRead loadStdContentData(RealContentId rcid)
        throws CMSServerException, CMSStorageException, CMSStorageIOException;
    
    protected abstract void storeContentData(ContentDataRead contentData) 
        throws CMSServerException, CMSStorageException, CMSStorageIOException;
    
    protected abstract void deleteContentData(RealContentId rcid) 
        throws CMSServerException, CMSStorageException, CMSStorageIOException;
    
    /**
     * Must return null when the content is unknown; every caller in this class checks for null
     * before using the history.
     */
    protected abstract StdContentHistory loadStdContentHistory(ContentId cid)
        throws CMSServerException, CMSStorageException, CMSStorageIOException;
    
    protected abstract void storeContentHistory(StdContentHistory contentHistory) 
        throws CMSServerException, CMSStorageException, CMSStorageIOException;

    protected abstract void deleteContentHistory(ContentId cid) 
        throws CMSServerException, CMSStorageException, CMSStorageIOException;
    
    @Override
    public void store(ContentTransfer contentTransfer) {
        // Unpacks the transfer and delegates, so both store entry points share the status check.
        store(
                contentTransfer.getRealContentId(),
                contentTransfer.getContentInfo(),
                contentTransfer.getVersionInfo(),                
                contentTransfer.getContentData(),
                contentTransfer.getStatusCode()
                );
    }

    @Override
    public void store(
        RealContentId   rcid, 
        ContentInfo     contentInfo,
        VersionInfo     versionInfo,
        ContentDataRead contentData,
        int             statusCode
        ) {
        
        // Any status other than OK is rejected before anything is written, so a bad status never
        // leaves a partial write.
        if (!StatusCode.isOk(statusCode)) {
            throw new CMSNotImplementedException(
                    50100,
                    "Persistent storage only supports StatusCode.OK");
        }
        
        // The history is touched when either piece of metadata is present. storeInternal requires
        // content info only when no history exists yet.
        if( contentInfo != null || versionInfo != null) {
            storeInternal(contentInfo, versionInfo);
        }

        // Data is written after the metadata. If storeContentData throws, the history update has
        // already been stored.
        if(contentData != null) {
            storeContentData( contentData  );
        }
    }

    @Override
    public ContentTransfer loadContentTransfer(RealContentId rcid) {
        StdContentTransfer ct = new StdContentTransfer(rcid, 20000);
    
        // Set only when this version's info or its data is found. Content info alone does not
        // count. For example, a history that lacks this commit and has no data file yields null,
        // even though content info was already set on the transfer.
        boolean rcidFoundInStorage = false;
        
        ContentId cid = rcid.getContentId();

        StdContentHistory cmd = loadStdContentHistory(cid);

        if (cmd != null) {
            ct.setContentInfo(cmd.getContentInfo());
        
            // The cast assumes the history holds StdVersionInfo objects; any other type would
            // raise ClassCastException here.
            StdVersionInfo vmd = (StdVersionInfo)cmd.getVersionInfo(rcid.getCommitId());

            if(vmd != null) {
                rcidFoundInStorage = true;
                ct.setVersionInfo(vmd);
            }
        }

        ContentDataRead cdr = loadStdContentData(rcid);

        if(cdr != null) {
            rcidFoundInStorage = true;
            ct.setContentDataRead(cdr);
        }

        if(! rcidFoundInStorage) {
            ct = null;
        }

        return ct;
    }

    @Override
    public ContentInfo loadContentInfo(ContentId inCid) {
        // The incoming id is wrapped in a StdContentId before the lookup.
        ContentId cid = new StdContentId(inCid);

        StdContentHistory scmd = loadStdContentHistory(cid);

        if(scmd != null) {
            return scmd.getContentInfo();
        }

        return null;
    }

    @Override
    public VersionInfo loadVersionInfo(RealContentId rcid) {
        ContentId cid = rcid.getContentId();
        
        StdContentHistory cmd = loadStdContentHistory(cid);

        if(cmd == null) {
            return null;
        }
        
        // A null result means the history exists but has no entry for this commit id.
        StdVersionInfo vmd = (StdVersionInfo) cmd.getVersionInfo(rcid.getCommitId());
        
        if(vmd != null) {
            return vmd;
        }

        return null;
    }

    @Override
    public ContentDataRead loadContentData(RealContentId rcid) {
        return loadStdContentData(rcid);
    }

    /**
     * Delete the content. 
     * 
     * Throws a CMSStorageIOException if it wasn't possible to delete the
     * content.
     */
    @Override
    public void deleteContent( ContentId inCid )
    {
        // The content id lock is held for the whole delete, so the load, the data deletes and the
        // history delete run under one monitor.
        LockReferencePool<ContentId>.Lock cidLock = _locks.getContentIdLock(inCid);
        
        synchronized(cidLock) {
            StdContentHistory cmd = loadStdContentHistory( cidLock.getLockReference() );
            
            // Without a history there is no list of versions, so nothing is deleted, not even data
            // files.
            if (cmd != null) {
                VersionInfo[] vmdArray = cmd.getVersionInfos();

                // Data for every listed version is deleted before the history. A failing delete
                // throws and leaves the history in place, so the remaining versions stay listed.
                for (int v = 0; v < vmdArray.length; v++) {
                    RealContentId rcid = vmdArray[v].getRealContentId();
                    deleteContentData (rcid);
                }
                
                ContentId contentId = new StdContentId( cidLock.getLockReference() );
                deleteContentHistory( contentId );
            }
        }
    }

    /**
     * Delete the version. Also deletes the content data.
     * 
     * Throws a CMSStorageIOException if it wasn't possible to delete the
     * version.
     */
    @Override
    public void deleteVersion(RealContentId rcid)
    {
        // Locks on the content id derived from the real id, the same lock that storeInternal and
        // deleteContent use for this content.
        LockReferencePool<ContentId>.Lock cidLock = _locks.getContentIdLock( rcid );

        synchronized(cidLock) {
            StdContentHistory contentMetaData = loadStdContentHistory( cidLock.getLockReference() );
            
            if (contentMetaData != null) {
                // The history is rewritten only when it actually contained this commit.
                VersionInfo versionInfo = contentMetaData.removeVersionInfo(
                        rcid.getCommitId());
                
                if (versionInfo != null) {
                    storeContentHistory(contentMetaData);
                }
            }
            
            // Data is deleted even when the history had no entry for this version, or no history
            // exists at all.
            deleteContentData(rcid);
        }
    }

    /**
     * Precondition: at least one argument is non-null. The id comes from contentInfo when it is
     * given, otherwise from versionInfo's real content id.
     */
    protected void storeInternal(ContentInfo contentInfo,
            VersionInfo versionInfo) {
        ContentId inCid = contentInfo != null ? 
                contentInfo.getContentId() : versionInfo.getRealContentId();
            
        LockReferencePool<ContentId>.Lock cidLock = _locks.getContentIdLock( inCid );

        synchronized (cidLock) {
            StdContentHistory contentMetaData = loadStdContentHistory(cidLock.getLockReference());

            boolean needsStore = false;
            
            // New content must arrive with content info. A version info alone for unknown content
            // throws IllegalArgumentException, and nothing is written.
            if (contentMetaData == null) {
                if (contentInfo == null) {
                    throw new IllegalArgumentException("ContentInfo can not be null!");
                }
                
                contentMetaData = new StdContentHistory();

                needsStore = true;
            }

            if(contentInfo != null) {
                // setContentInfo and addVersionInfo report whether they changed the history, and
                // the results are ORed together. For example, re-storing identical info leaves
                // needsStore false and skips the write, while a new history is always written.
                needsStore |= contentMetaData.setContentInfo(contentInfo);
            }
            
            if(versionInfo != null) {
                needsStore |= contentMetaData.addVersionInfo(versionInfo);
            }
            
            if(needsStore) {
                storeContentHistory(contentMetaData);
            }
        }
    }

    /**
     * Partial statistics adapter that reads data counters from one CollectionStatistics and
     * metadata counters from another; subclasses supply the remaining interface methods.
     */
    public abstract static class Statistics implements ContentStorage.Statistics {
        protected CollectionStatistics _contentMetaDataStatistics;
        protected CollectionStatistics _contentDataStatistics;

        /**
         * Stores the references as given; both must be non-null before any getter is called.
         */
        public Statistics (CollectionStatistics contentMetaDataStatistics,
                CollectionStatistics contentDataStatistics)
        {
            _contentMetaDataStatistics = contentMetaDataStatistics;
            _contentDataStatistics = contentDataStatistics;
        }

        public long getAddedContentDataEntries() {
            return _contentDataStatistics.getAddedEntries();
        }

        public long getRemovedContentDataEntries() {
            return _contentDataStatistics.getRemovedEntries();
        }

        public long getContentDataHits() {
            return _contentDataStatistics.getHits();
        }

        public long getContentDataMisses() {
            return _contentDataStatistics.getMisses();
        }

        /**
         * The percentage is computed by CollectionStatistics from its own hits and misses.
         */
        public int getContentDataHitPercentage() {
            return _contentDataStatistics.getHitPercentage();
        }

        public String getLatestContentDataHit() {
            return _contentDataStatistics.getLatestHit();
        }

        public String getLatestContentDataMiss() {
            return _contentDataStatistics.getLatestMiss();
        }

        public String getLatestContentDataRemoval() {
            return _contentDataStatistics.getLatestRemoved();
        }

        public long getAddedContentMetaDataEntries() {
            return _contentMetaDataStatistics.getAddedEntries();
        }

        public long getRemovedContentMetaDataEntries() {
            return _contentMetaDataStatistics.getRemovedEntries();
        }

        public long getContentMetaDataHits() {
            return _contentMetaDataStatistics.getHits();
        }

        public long getContentMetaDataMisses() {
            return _contentMetaDataStatistics.getMisses();
        }

        public int getContentMetaDataHitPercentage() {
            return _contentMetaDataStatistics.getHitPercentage();
        }

        public String getLatestContentMetaDataHit() {
            return _contentMetaDataStatistics.getLatestHit();
        }

        public String getLatestContentMetaDataMiss() {
            return _contentMetaDataStatistics.getLatestMiss();
        }

        public String getLatestContentMetaDataRemoval() {
            return _contentMetaDataStatistics.getLatestRemoved();
        }
    }
}
