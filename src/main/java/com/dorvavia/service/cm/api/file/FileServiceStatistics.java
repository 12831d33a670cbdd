/*
 * Read-only counters of a file service for management: successful uploads and removals, hits and
 * misses, and the latest item of each kind.
 */
package com.dorvavia.service.cm.api.file;

/**
 * Counters of a file service, exposed for management.
 */
public interface FileServiceStatistics
{
    public long getSuccessfulUploadCount();

    public long getSuccessfulRemoveCount();

    public long getHits();

    public long getMisses();

    public int getHitPercentage();

    public String getLatestHit();

    public String getLatestMiss();

    public String getLatestUploaded();

    public String getLatestRemoved();
}
