/*
 * Collects counts, timings and latest keys for derived-file generations and for waits that timed
 * out, for a management view. Writers call logGeneration and logTimeout, and the getters read the
 * same fields under the same monitor, so each reading is consistent with the last write.
 * Generations still in progress are not counted here; they are asked of the lock handler, which
 * has to be set first.
 */
package com.dorvavia.service.cm.api.file;

/**
 * Statistics on generation of derived files, exposed for management.
 */
public class DerivedFileStatisticsBean
{
    private DerivedFileLockHandler _lockHandler;

    private long _generations;
    private long _totalGenerationTime;
    private long _maxGenerationTime;
    private String _latestGenerated;
    private long _timeouts;
    private String _latestTimeout;

    public void setLockHandler(DerivedFileLockHandler lockHandler)
    {
        _lockHandler = lockHandler;
    }

    /**
     * Records that a file was generated, taking duration milliseconds.
     */
    public synchronized void logGeneration(String key, long duration)
    {
        _generations++;
        _totalGenerationTime += duration;

        if (duration > _maxGenerationTime) {
            _maxGenerationTime = duration;
        }

        _latestGenerated = key;
    }

    /**
     * Records that a thread gave up waiting for another thread's generation of the file.
     */
    public synchronized void logTimeout(String key)
    {
        _timeouts++;
        _latestTimeout = key;
    }

    public synchronized long getGenerationCount()
    {
        return _generations;
    }

    public synchronized long getAverageGenerationTime()
    {
        // Integer division rounds down: three generations totalling 10 ms give 3. With no
        // generations yet it returns 0 rather than dividing by zero.
        return _generations > 0 ? _totalGenerationTime / _generations : 0;
    }

    public synchronized long getMaxGenerationTime()
    {
        return _maxGenerationTime;
    }

    public synchronized String getLatestGenerated()
    {
        return _latestGenerated;
    }

    public synchronized long getTimeoutCount()
    {
        return _timeouts;
    }

    public synchronized String getLatestTimeout()
    {
        return _latestTimeout;
    }

    public int getGenerationsInProgress()
    {
        // Returns zero until setLockHandler has been called.
        return _lockHandler != null ? _lockHandler.getNumberOfGenerationsInProgress() : 0;
    }
}
