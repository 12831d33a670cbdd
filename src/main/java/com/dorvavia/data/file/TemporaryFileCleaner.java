/*
 * Deletes regular files under a storage directory whose last modification is older than a maximum
 * age in milliseconds, and removes directories left empty. The cleaner schedules itself as a
 * one-shot task on the given executor for cleanerTime. Each run walks the tree, records counts in
 * stats, advances cleanerTime by one unit of dateField and reschedules itself. Runs therefore
 * chain until stop() clears keepRunning and shuts the executor down. schedule() must be called
 * once to start the chain.
 */
package com.dorvavia.data.file;

import com.dorvavia.common.logging.LogUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TemporaryFileCleaner implements Runnable {
    private static final Logger LOG = LogUtil.getLog();

    private File storageDirectory;

    private long cleanerMaxAge;

    private Date cleanerTime;

    private int dateField;

    private ScheduledExecutorService executor;

    private ScheduledFuture<?> scheduled;

    /**
     * This flag is volatile so that a stop() from another thread is seen by a running walk, which
     * returns at its next entry.
     */
    private volatile boolean keepRunning = true;

    /**
     * Counters written by each run; filesRemoved and bytesRemoved are zeroed when a run starts.
     */
    TemporaryFileCleanerStats stats = new TemporaryFileCleanerStats();

    private Date nextRun;

    public TemporaryFileCleaner(File storageDirectory, long cleanerMaxAge, Date cleanerTime, int dateField,
            ScheduledExecutorService executor)
    {
        this.storageDirectory = storageDirectory;
        this.cleanerMaxAge = cleanerMaxAge;
        this.cleanerTime = cleanerTime;
        this.dateField = dateField;
        this.executor = executor;
    }

    @Override
    public void run() {
        try {
            long startTime = System.currentTimeMillis();
            stats.filesRemoved = 0;
            stats.bytesRemoved = 0;

            clean(this.storageDirectory, startTime);

            stats.duration = (System.currentTimeMillis() - startTime) / 1000;
            // lastRun records the planned time of this run, not when it actually started.
            stats.lastRun = cleanerTime;

            Calendar nextRun = Calendar.getInstance();
            nextRun.setTime(cleanerTime);
            // For example, with Calendar.DATE a planned time of 03:00 today becomes 03:00
            // tomorrow. The next time is computed from the planned time, so a late run does not
            // push later runs back.
            nextRun.add(this.dateField, 1);

            this.cleanerTime = nextRun.getTime();
        } finally {
            // Rescheduling sits in finally so that an exception thrown during the walk still books
            // the next run.
            schedule();
        }
    }

    private void clean(File dir, long now) {
        File[] files = dir.listFiles();
        if (files == null) {
            // directory doesn't exist (yet) or can't be read
            return;
        }

        for (File file : files) {
            if (!this.keepRunning) {
                return;
            }

            if (file.isDirectory()) {
                clean(file, now);

                // Recursion may have just emptied this directory; it is deleted only when it now
                // has no entries.
                if (file.listFiles().length == 0) {
                    // empty directory. try to delete it.

                    if (!file.delete()) {
                        if (file.listFiles().length == 0) {
                            // Said another way: If the dir is still empty even after the failed delete attempt
                            // we know it should still be there. (and presumably failed for some other reason
                            // than being deleted)

                            LOG.log(Level.WARNING, "Couldn't remove empty directory '" +
                                file.getAbsolutePath() + "'");
                        }
                    }
                }
            } else {
                // Every file is compared against the same run start time. With 604,800,000 ms (168
                // h), a file modified eight days earlier is removed and one modified six days
                // earlier is kept.
                if (now - file.lastModified() > this.cleanerMaxAge) {
                    long size = file.length();
                    if (!file.delete()) {
                        LOG.log(Level.WARNING, "Couldn't remove expired file '" + file.getAbsolutePath() + "'");
                        this.stats.failedRemoves++;
                    } else {
                        this.stats.filesRemoved++;
                        this.stats.bytesRemoved += size;
                    }
                }
            }
        }
    }

    public synchronized ScheduledFuture<?> schedule() {
        if (this.keepRunning) {
            // If cleanerTime has already passed, the delay is negative and the executor runs the
            // task immediately. Synchronized so that nextScheduled returns the latest future.
            this.scheduled = this.executor.schedule(this, this.cleanerTime.getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);

            return this.scheduled;
        } else {
            return null;
        }
    }

    public synchronized ScheduledFuture<?> nextScheduled() {
        return this.scheduled;
    }

    public void stop() {
        this.keepRunning = false;
        this.executor.shutdownNow();
    }

    public TemporaryFileCleanerMBean getMBean() {
        return new TemporaryFileCleanerMBeanImpl(this);
    }

    public Date getNextRun() {
        return nextRun;
    }

    public long getMaxAge() {
        return this.cleanerMaxAge;
    }
}
