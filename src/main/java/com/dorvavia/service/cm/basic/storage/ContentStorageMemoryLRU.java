/*
 * Keeps content versions and their metadata in memory: versions sit in a bounded map keyed by real
 * content id, and metadata sits in a concurrent map with weak values, keyed by content id. Each
 * stored version holds a shared ContentInfoLink. That link lists the version ids in a weak-keyed
 * set, so deleting content can remove every version the link still names. A store resolves or
 * creates the link first, then builds an LRUContentTransfer, filling missing parts from a cached
 * version with the same status code. Statistics are read from the unwrapped maps, and counts from
 * the live maps.
 */
package com.dorvavia.service.cm.basic.storage;

import com.google.common.collect.MapMaker;
import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.common.collections.ConcurrentStatisticsMap;
import com.dorvavia.common.collections.ConcurrentStatisticsMapWrapper;
import com.dorvavia.common.collections.LRUCache;
import com.dorvavia.common.collections.LRUCacheTimeout;
import com.dorvavia.common.collections.StatisticsMap;
import com.dorvavia.common.collections.StatisticsMapWrapper;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.content.StdContentTransfer;
import com.dorvavia.service.cm.standard.storage.ContentStorage;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ContentStorageMemoryLRU implements ContentStorage {
    /**
     * Synchronized view over _rawTransferCache; every read and write of versions in this class
     * goes through it.
     */
    protected final Map<RealContentId, ContentTransfer> _transferCache;
    /**
     * The same map without the synchronized wrapper, used only to read statistics.
     */
    protected final StatisticsMap<RealContentId, ContentTransfer> _rawTransferCache;
    /**
     * Values are weak: a link stays reachable while a stored LRUContentTransfer holds it, and can
     * vanish once no transfer does.
     */
    protected final ConcurrentStatisticsMap<ContentId, ContentInfoLink> _contentInfoCache;

    public ContentStorageMemoryLRU(int maxNumberOfVersions) {
        // LRU map capped at maxNumberOfVersions. Evicted versions are dropped with no further
        // action, so the owning link's version set is not updated on eviction.
        this(new LRUCache<RealContentId, ContentTransfer>(maxNumberOfVersions) {
            private static final long serialVersionUID = -8122677520671933488L;

            @Override
            public void onPushOut(Map.Entry<RealContentId, ContentTransfer> entry) {
                /* not interested */
            }
        });
    }

    public ContentStorageMemoryLRU(int maxNumberOfVersions, long timeout) {
        this(new LRUCacheTimeout(maxNumberOfVersions, timeout));
    }

    /**
     * Accepts any map; it is wrapped for statistics unless it already is a StatisticsMap, so the
     * reported statistics track the given map itself.
     */
    public ContentStorageMemoryLRU(Map<RealContentId, ContentTransfer> cache) {
        this(
                cache instanceof StatisticsMap ? (StatisticsMap<RealContentId, ContentTransfer>) cache
                        : StatisticsMapWrapper.wrap(cache));
    }

    ContentStorageMemoryLRU(StatisticsMap<RealContentId, ContentTransfer> transferCache) {
        // The default metadata map holds its links weakly, for the reason given at the field.
        this(transferCache, ConcurrentStatisticsMapWrapper.wrap(new MapMaker().weakValues()
                .<ContentId, ContentInfoLink> makeMap()));
    }

    ContentStorageMemoryLRU(StatisticsMap<RealContentId, ContentTransfer> transferCache,
            ConcurrentStatisticsMap<ContentId, ContentInfoLink> contentInfoCache) {
        _rawTransferCache = transferCache;
        _contentInfoCache = contentInfoCache;
        // The synchronized view wraps the raw map; statistics are read from the raw one.
        _transferCache = Collections.synchronizedMap(_rawTransferCache);
    }

    @Override
    public ContentStorage.Statistics getStatistics() {
        return new ContentStorageMemoryLRU.Statistics(getContentStatistics(), getVersionStatistics());
    }

    public CollectionStatistics getVersionStatistics() {
        return _rawTransferCache.getStatistics();
    }

    public CollectionStatistics getContentStatistics() {
        return _contentInfoCache.getStatistics();
    }

    /**
     * Inner class so that the two count methods read the enclosing storage's maps at the moment
     * they are called.
     */
    public class Statistics extends AbstractContentStorageSerializer.Statistics {
        public Statistics(CollectionStatistics contentStatistics,
                CollectionStatistics versionStatistics) {
            super(contentStatistics, versionStatistics);
        }

        @Override
        public int getNumberOfStoredContentDatas() {
            return _transferCache.size();
        }

        @Override
        public int getNumberOfStoredContentMetaDatas() {
            return _contentInfoCache.size();
        }
    }

    @Override
    public void store(ContentTransfer contentTransfer) {
        // Unpacks the transfer so it takes the same path as a field-by-field store, including the
        // id fallback and the merge with a cached version.
        store(contentTransfer.getRealContentId(), contentTransfer.getContentInfo(),
                contentTransfer.getVersionInfo(), contentTransfer.getContentData(),
                contentTransfer.getStatusCode());
    }

    @Override
    public void store(
            RealContentId rcid,
            ContentInfo contentInfo, VersionInfo versionInfo,
            ContentDataRead contentDataRead, int statusCode) throws CMSServerException {
        storeInternal(rcid, contentInfo, versionInfo, contentDataRead, statusCode);
    }

    protected void storeInternal(RealContentId rcid, ContentInfo contentInfo,
            VersionInfo versionInfo, ContentDataRead contentDataRead, int statusCode)
            throws CMSServerException {
        // Id resolution order: the explicit rcid, then the VersionInfo's id, then the content
        // data's id; if all are null, only metadata can be stored.
        RealContentId realContentId = rcid;

        if (realContentId == null) {
            realContentId = versionInfo != null ? versionInfo.getRealContentId()
                    : (contentDataRead != null ? contentDataRead.getRealContentId() : null);
        }

        // Without a ContentInfo, the real content id itself is passed as the metadata key, and the
        // next method converts it to a StdContentId.
        ContentId contentId = contentInfo != null ? contentInfo.getContentId() : realContentId;

        // With neither a content id nor a real id, the call stores nothing and raises no error.
        if (contentId != null) {
            ContentInfoLink ciLink = storeInternal(contentId, contentInfo);

            // A metadata-only store (no resolvable real id) updates the link but adds no version.
            if (realContentId != null) {
                storeInternal(realContentId, ciLink, versionInfo, contentDataRead,
                        statusCode);
            }
        }
    }

    /**
     * @return the contentInfoLink that was actually updated
     */
    protected ContentInfoLink storeInternal(ContentId contentInfoId, ContentInfo contentInfo)
            throws CMSServerException {
        // Keys are normalised to StdContentId here and in loadContentInfo and deleteContent, so
        // all three agree on key equality whatever ContentId implementation the caller passes.
        ContentId contentId = new StdContentId(contentInfoId);
        ContentInfoLink newContentInfoLink = new ContentInfoLink(contentInfo);
        // putIfAbsent keeps an existing link, so versions already attached to it keep sharing it
        // and concurrent stores agree on one link. A null contentInfo here keeps the metadata
        // already in that link.
        ContentInfoLink contentInfoLink = _contentInfoCache.putIfAbsent(contentId,
                newContentInfoLink);

        // An existing link is returned and updated in place, and the new link built above is
        // discarded.
        if (contentInfoLink != null) {
            if (contentInfo != null) {
                contentInfoLink.setContentInfo(contentInfo);
            }
            return contentInfoLink;
        }

        return newContentInfoLink;
    }

    protected ContentTransfer storeInternal(RealContentId realContentId, ContentInfoLink contentInfoLink,
            VersionInfo versionInfo, ContentDataRead contentData, int statusCode)
            throws CMSServerException {
        // Merge rule, for example: the cache holds an OK version with data, and a new store with
        // the same status brings only a VersionInfo; the new transfer then keeps the old data. If
        // the status differs, the old parts are ignored. If both new parts are null, the old
        // transfer is returned as is and the link is not touched.
        ContentTransfer oldContentTransfer = _transferCache.get(realContentId);

        // if the old content transfer has the same status as the new one and one
        // of the new one is null, try to fill in the blanks with an old one
        if (oldContentTransfer != null && statusCode == oldContentTransfer.getStatusCode()) {
            if (versionInfo == null && contentData == null) {
                return oldContentTransfer;
            } else {
                if (versionInfo == null) {
                    versionInfo = oldContentTransfer.getVersionInfo();
                }
                if (contentData == null) {
                    contentData = oldContentTransfer.getContentData();
                }
            }
        }

        // The constructor keeps versionInfo and contentData only when the status is OK, so a
        // non-OK store keeps just the id, the link and the status.
        LRUContentTransfer newContentTansfer = new LRUContentTransfer(
                realContentId, contentInfoLink, versionInfo, contentData, statusCode);
        RealContentId cachedId = newContentTansfer.getRealContentId();

        _transferCache.put(cachedId, newContentTansfer);

        // Registers the version in the link so that deleteContent can later remove it with its
        // content.
        contentInfoLink.addContentVersion(cachedId);

        return newContentTansfer;
    }

    @Override
    public void sync() {
    }

    @Override
    public void close() {
    }

    @Override
    public ContentTransfer loadContentTransfer(RealContentId realContentId)
            throws CMSServerException {
        return _transferCache.get(realContentId);
    }

    @Override
    public ContentInfo loadContentInfo(ContentId contentId) throws CMSServerException {
        // Normalised to StdContentId to match the key form written by storeInternal.
        ContentInfoLink ciLink = loadContentInfoLink(new StdContentId(contentId));

        return ciLink != null ? ciLink.getContentInfo() : null;
    }

    /**
     * Same as {@link #loadContentInfo(ContentId)} but obtains content meta data in the form of a
     * {@link ContentInfoLink} that associates the meta data with all the available content versions.
     */
    protected ContentInfoLink loadContentInfoLink(ContentId contentId) {
        return _contentInfoCache.get(contentId);
    }

    @Override
    public VersionInfo loadVersionInfo(RealContentId realContentId) throws CMSServerException {
        ContentTransfer transfer = loadContentTransfer(realContentId);

        return transfer != null ? transfer.getVersionInfo() : null;
    }

    @Override
    public ContentDataRead loadContentData(RealContentId realContentId)
            throws CMSServerException {
        ContentTransfer transfer = loadContentTransfer(realContentId);

        return transfer != null ? transfer.getContentData() : null;
    }

    @Override
    public void deleteContent(ContentId contentId) throws CMSServerException {
        ContentId safeContentId = new StdContentId(contentId);
        // The link is removed first; its version set then names the versions to drop from the
        // transfer map.
        ContentInfoLink contentInfoLink = _contentInfoCache.remove(safeContentId);

        if (contentInfoLink != null) {
            Collection<RealContentId> realContentIds = contentInfoLink.getContentVersions();

            // Only versions still registered in the link are removed; ids already cleared from its
            // weak-keyed set are not touched.
            _transferCache.keySet().removeAll(realContentIds);
        }
    }

    @Override
    public void deleteVersion(RealContentId realContentId) throws CMSServerException {
        synchronized (_transferCache) {
            _transferCache.remove(realContentId);
        }
    }

    /**
     * Minimal implementation of ContentTransfer.
     */
    static class LRUContentTransfer implements ContentTransfer {
        /**
         * Shared by all versions of one content, so a metadata update through the link shows in
         * every version at once.
         */
        private ContentInfoLink _contentInfoLink;
        private VersionInfo _versionInfo;
        private ContentDataRead _contentDataRead;
        private RealContentId _realContentId;
        private int _statusCode;

        public LRUContentTransfer(RealContentId realContentId,
                ContentInfoLink contentInfoLink,
                VersionInfo versionInfo,
                ContentDataRead contentData,
                int statusCode) {
            _realContentId = realContentId;
            _contentInfoLink = contentInfoLink;
            // The status must be set before the two setters below, because they filter their
            // values by it.
            _statusCode = statusCode;
            setVersionInfo(versionInfo);
            setContentData(contentData);
        }

        public LRUContentTransfer() {
        }

        @Override
        public RealContentId getRealContentId() {
            return _realContentId;
        }

        @Override
        public ContentInfo getContentInfo() {
            // Metadata is read through the link on each call, and returned only when this
            // version's status is OK.
            return (ContentInfo) checkStatus(_contentInfoLink.getContentInfo());
        }

        @Override
        public VersionInfo getVersionInfo() {
            return _versionInfo;
        }

        @Override
        public ContentDataRead getContentData() {
            return _contentDataRead;
        }

        @Override
        public int getStatusCode() {
            return _statusCode;
        }

        /**
         * Changing the status does not recheck parts already stored; only later setter calls use
         * the new value.
         */
        public void setStatusCode(int statusCode) {
            _statusCode = statusCode;
        }

        public void setVersionInfo(VersionInfo versionInfo) {
            _versionInfo = (VersionInfo) checkStatus(versionInfo);
        }

        public void setContentData(ContentDataRead contentDataRead) {
            _contentDataRead = (ContentDataRead) checkStatus(contentDataRead);
        }

        @Override
        public int hashCode() {
            // Hashing and equality both use the StdContentTransfer helpers, so this type compares
            // consistently with other ContentTransfer implementations.
            return StdContentTransfer.hashCode(this);
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof ContentTransfer) {
                ContentTransfer oTransfer = (ContentTransfer) other;

                return StdContentTransfer.equals(this, oTransfer);
            }

            return false;
        }

        @Override
        public String toString() {
            return "LRUContentTransfer(" +
                    "STATUS:" + getStatusCode() + "," +
                    "ID:" + ObjectUtil.toString(getRealContentId()) + "," +
                    "CONTENT_INFO:" + ObjectUtil.toString(getContentInfo()) + "," +
                    "VERSION_INFO:" + ObjectUtil.toString(getVersionInfo()) + "," +
                    "CONTENT_DATA:" + ObjectUtil.toString(getContentData()) + "," +
                    "CONTENT_INFO_LINK:" + ObjectUtil.toString(_contentInfoLink) + ")";
        }

        private Object checkStatus(Object object) {
            // Yields null for any non-OK status, which is how error versions carry no data or
            // metadata.
            return StatusCode.isOk(_statusCode) ? object : null;
        }
    }

    /**
     * Associates a ContentInfo object with the weakly referenced ids of all the
     * content versions stored for it.
     */
    static class ContentInfoLink {
        /**
         * Concurrent map with weak keys viewed as a set: an id drops out once nothing else holds
         * it strongly.
         */
        private final Set<RealContentId> _realContentIds = Collections.newSetFromMap(new MapMaker()
                .weakKeys().<RealContentId, Boolean> makeMap());
        private ContentInfo _contentInfo;

        public ContentInfoLink() {
        }

        public ContentInfoLink(ContentInfo contentInfo) {
            _contentInfo = contentInfo;
        }

        public ContentInfo getContentInfo() {
            return _contentInfo;
        }

        public void setContentInfo(ContentInfo contentInfo) {
            _contentInfo = contentInfo;
        }

        public void addContentVersion(RealContentId realContentId) {
            _realContentIds.add(realContentId);
        }

        /**
         * Returns the live set, not a copy, so it reflects later additions and cleared entries.
         */
        public Collection<RealContentId> getContentVersions() {
            return _realContentIds;
        }

        @Override
        public String toString() {
            return "Stored version references:" + _realContentIds;
        }
    }
}
