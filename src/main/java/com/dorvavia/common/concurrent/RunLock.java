package com.dorvavia.common.concurrent;

/**
 * Decides whether a run may start now. A successful tryLock must be followed by release, telling
 * whether the run succeeded.
 */
public interface RunLock {

    /**
     * Same as tryLock(System.currentTimeMillis()).
     */
    boolean tryLock();

    /**
     * @param time the current time in ms, for locks that depend on time
     * @return true if the run may start
     */
    boolean tryLock(long time);

    void release(boolean success);
}
