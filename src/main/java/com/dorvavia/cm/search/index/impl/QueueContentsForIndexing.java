/*
 * Queues one index trigger per changed content, passing getContentId() so the version is dropped;
 * if one queueTrigger call throws, later ids stay unqueued.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.VersionedContentId;

public class QueueContentsForIndexing
{
    private final IndexServer indexServer;

    public QueueContentsForIndexing(IndexServer indexServer) {
        this.indexServer = indexServer;
    }

    public void queueContentIds(Iterable<VersionedContentId> changedContents) throws Exception {
        for (VersionedContentId versionedContentId : changedContents) {
            indexServer.queueTrigger(versionedContentId.getContentId());
        }
    }
}
