/*
 * Exposes a TemporaryFileCleaner's schedule and last-run figures as read-only MBean attributes.
 * Next run and maximum age are asked of the cleaner itself, while every other getter reads a field
 * of the cleaner's stats object at call time.
 */
package com.dorvavia.data.file;

import java.util.Date;

final class TemporaryFileCleanerMBeanImpl implements TemporaryFileCleanerMBean {
    private final TemporaryFileCleaner cleaner;

    TemporaryFileCleanerMBeanImpl(TemporaryFileCleaner cleaner) {
        this.cleaner = cleaner;
    }

    public Date getNextRun() {
        return cleaner.getNextRun();
    }

    public long getLastRunDuration() {
        return cleaner.stats.duration;
    }

    public long getMaxAge() {
        return cleaner.getMaxAge();
    }

    public Date getLastRun() {
        return cleaner.stats.lastRun;
    }

    public int getFilesRemovedLastRun() {
        return cleaner.stats.filesRemoved;
    }

    public long getBytesFreedLastRun() {
        return cleaner.stats.bytesRemoved;
    }

    public int getFilesKeptLastRun() {
        return cleaner.stats.filesKept;
    }

    public int getFailedRemovesLastRun() {
        return cleaner.stats.failedRemoves;
    }
}
