/*
 * Read-only management view of a cleaner's schedule, its statistics from the last run and its
 * configured maximum age.
 */
package com.dorvavia.data.file;

import java.util.Date;

public interface TemporaryFileCleanerMBean {
    public Date getLastRun();

    public Date getNextRun();

    public long getLastRunDuration();

    public int getFilesRemovedLastRun();
    
    public int getFilesKeptLastRun();

    public int getFailedRemovesLastRun();

    public long getBytesFreedLastRun();

    public long getMaxAge();
}
