package com.dorvavia.cm.search.index.impl;

import java.io.IOException;
import java.rmi.RemoteException;

/**
 * let's you fetch useful information once created,
 * will do some activity to the indices to figure out what you want to know
 *
 */
public class IndexInfo {
    
    private final String indexName;
    private final IndexedTimeProvider latestCommitTime;
    private final IndexedTimeProvider latestApprovedTime;
    
    public IndexInfo(String indexName, IndexedTimeProvider latestCommitTime, IndexedTimeProvider latestApprovedTime) {
        this.indexName = indexName;
        this.latestCommitTime = latestCommitTime;
        this.latestApprovedTime = latestApprovedTime;
    }

    public long findLatestCommitTime() throws RemoteException, IOException {
        return latestCommitTime.findLatestTime();
    }

    public long findLatestApprovedTime() throws RemoteException, IOException {
        return latestApprovedTime.findLatestTime();
    }
    
    public String getIndexName() {
        return indexName;
    }
}
