/*
 * Plain mutable holder of last-run figures: run date, removed, kept and failed file counts, bytes
 * freed and duration.
 */
package com.dorvavia.data.file;

import java.util.Date;

public class TemporaryFileCleanerStats {
    public Date lastRun;
    public int filesRemoved;
    public long bytesRemoved;
    public int filesKept;
    public int failedRemoves;
    public long duration;
}
