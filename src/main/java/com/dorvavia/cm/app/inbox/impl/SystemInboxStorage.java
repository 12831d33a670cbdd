/*
 * Holds two caches keyed by unversioned content id, each capped at maxEntries: built inbox
 * records, and a queue mapping each id to its latest versioned id awaiting a rebuild. All methods
 * that change the caches, and the snapshot methods, are synchronized on the storage, while
 * counters are atomics so the plain getters can read them. numberOfUpdates rises for each queued
 * id and each record removal, which lets getInboxInfos derive an update id by subtracting what is
 * still queued.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.common.collections.LRICache;
import com.dorvavia.common.collections.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

class SystemInboxStorage {
    private final LRICache<ContentId, InboxInfo> inboxContentInfos;
    private final LRICache<ContentId, ContentId> updateQueue;
    private final int maxEntries;
    private final AtomicLong lastUpdate = new AtomicLong();
    private final AtomicLong numberOfUpdates = new AtomicLong();
    private final AtomicLong numberOfQueueOverflows = new AtomicLong();

    SystemInboxStorage(final int maxEntries) {
        this.inboxContentInfos = new LRICache<ContentId, InboxInfo>(maxEntries);
        this.updateQueue = new LRICache<ContentId, ContentId>(maxEntries);
        this.maxEntries = maxEntries;
    }

    synchronized void addQueue(VersionedContentId contentId) {
        ContentId unversioned = contentId.getContentId();

        // to prioritize the latest version we need to remove and re-add
        updateQueue.remove(unversioned);
        
        // An overflow is counted when the queue already holds maxEntries before this put; whether
        // an older entry is dropped is up to the cache.
        if (updateQueue.size() >= maxEntries) {
            numberOfQueueOverflows.incrementAndGet();
        }

        updateQueue.put(unversioned, contentId);

        // Counted for every queued id, including one that replaces an already queued version.
        numberOfUpdates.incrementAndGet();
    }

    synchronized List<ContentId> drainQueue() {
        List<ContentId> contentIds = new ArrayList<ContentId>(updateQueue.values());
        updateQueue.clear();
        
        return contentIds;
    }

    /**
     * Removes the id from the queue and from the records whatever its version; only an actual
     * record removal moves lastUpdate and the update count.
     */
    synchronized void deleteContentIdAllVersions(ContentId contentId) {
        ContentId unversioned = contentId.getContentId();

        // removes all versions
        updateQueue.remove(unversioned);
        
        if (inboxContentInfos.remove(unversioned) != null) {
            this.lastUpdate.set(System.currentTimeMillis());
            this.numberOfUpdates.incrementAndGet();
        }
    }    
    
    /**
     * Removes only entries holding exactly this version, so deleting an older version leaves a
     * newer queued or stored version in place.
     */
    synchronized void deleteContentId(VersionedContentId contentId) {
        ContentId unversioned = contentId.getContentId();
        
        if (updateQueue.containsKey(unversioned)) {
            ContentId versionInQueue = updateQueue.get(unversioned);

            if (versionInQueue.equals(contentId)) {
                updateQueue.remove(unversioned);
            }
        }
        
        if (inboxContentInfos.containsKey(unversioned)) {
            InboxInfo inboxInfo = inboxContentInfos.get(unversioned);
            VersionedContentId versionedContentId = inboxInfo.getVersionedContentId();
            
            if (versionedContentId.equals(contentId)) {
                inboxContentInfos.remove(unversioned);
                this.lastUpdate.set(System.currentTimeMillis());
                this.numberOfUpdates.incrementAndGet();
            }            
        }
    }            

    /**
     * Moves lastUpdate but not numberOfUpdates.
     */
    synchronized void addInboxInfo(InboxInfo info) {
        // first remove and then add to update priority
        inboxContentInfos.remove(info.getContentId());
        inboxContentInfos.put(info.getContentId(), info);
        
        lastUpdate.set(System.currentTimeMillis());
    }

    synchronized boolean containsEntryFor(ContentId cid) {
        ContentId unversioned = cid.getContentId();
        return updateQueue.containsKey(unversioned) ||
            inboxContentInfos.containsKey(unversioned);
    }

    /**
     * For example, 10 updates with 3 ids still queued gives an update id of 7.
     */
    synchronized Pair<List<InboxInfo>, Long> getInboxInfos() {
        List<InboxInfo> list = new ArrayList<InboxInfo>(inboxContentInfos.values());
        Collections.reverse(list); // latest entries should be first in list.
        long updateId = this.numberOfUpdates.get() - updateQueue.size();
        return new Pair<List<InboxInfo>, Long>(list, updateId);
    }

    int size() {
        return inboxContentInfos.size();
    }

    int queueSize() {
        return this.updateQueue.size();
    }
    
    long lastUpdate() {
        return this.lastUpdate.get();
    }

    long numberOfUpdates() {
        return this.numberOfUpdates.get();
    }

    long numberOfQueueOverflows() {
        return this.numberOfQueueOverflows.get();
    }

    Set<ContentId> getContentIds() {
        return inboxContentInfos.keySet();
    }    
}
