package com.dorvavia.common.concurrent;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A fair (first in, first out) semaphore whose number of permits can be changed while in use.
 * tryAcquireWait waits up to the timeout (ms) for a permit; refused acquires are counted.
 */
public class AlterableFIFOSemaphore extends Semaphore {
    private static final long serialVersionUID = 1L;

    private int _maxPermits;

    private volatile long _timeout;

    private final AtomicLong _rejectedThreads = new AtomicLong();

    public AlterableFIFOSemaphore(int maxPermits, long timeout) {
        super(maxPermits, true);
        _maxPermits = maxPermits;
        _timeout = timeout;
    }

    /**
     * Waits up to the timeout for a permit.
     */
    public boolean tryAcquireWait() throws InterruptedException {
        return counted(tryAcquire(_timeout, TimeUnit.MILLISECONDS));
    }

    /**
     * Takes a permit only if one is free now.
     */
    public boolean tryAcquire() {
        return counted(super.tryAcquire());
    }

    private boolean counted(boolean acquired) {
        if (!acquired) {
            _rejectedThreads.incrementAndGet();
        }

        return acquired;
    }

    public synchronized int getMaxPermits() {
        return _maxPermits;
    }

    /**
     * Permits in use are not taken back; lowering the max leaves fewer free permits as they are
     * released.
     */
    public synchronized void setMaxPermits(int maxPermits) {
        int diff = maxPermits - _maxPermits;

        if (diff > 0) {
            release(diff);
        } else if (diff < 0) {
            reducePermits(-diff);
        }

        _maxPermits = maxPermits;
    }

    public long getTimeout() {
        return _timeout;
    }

    public void setTimeout(long timeout) {
        _timeout = timeout;
    }

    public long getRejectedThreads() {
        return _rejectedThreads.get();
    }
}
