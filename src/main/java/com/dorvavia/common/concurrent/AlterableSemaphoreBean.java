/*
 * Exposes the limits and counters of an AlterableFIFOSemaphore as getters and setters. Each one
 * delegates to the semaphore, so a change takes effect on the live semaphore.
 */
package com.dorvavia.common.concurrent;

/**
 * Management view of an {@link AlterableFIFOSemaphore}.
 */
public class AlterableSemaphoreBean {
    private final AlterableFIFOSemaphore _semaphore;

    public AlterableSemaphoreBean(AlterableFIFOSemaphore semaphore) {
        _semaphore = semaphore;
    }

    public int getMaxPermits() {
        return _semaphore.getMaxPermits();
    }

    public void setMaxPermits(int maxPermits) {
        _semaphore.setMaxPermits(maxPermits);
    }

    /**
     * Can be negative after the maximum is lowered while permits are still held.
     */
    public int getAvailablePermits() {
        return _semaphore.availablePermits();
    }

    /**
     * An estimate of how many threads are waiting for a permit.
     */
    public int getQueueLength() {
        return _semaphore.getQueueLength();
    }

    public long getTimeout() {
        return _semaphore.getTimeout();
    }

    public void setTimeout(long timeout) {
        _semaphore.setTimeout(timeout);
    }

    public long getRejectedThreads() {
        return _semaphore.getRejectedThreads();
    }
}
