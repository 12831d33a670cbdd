package com.dorvavia.common.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lets one run at a time; a run attempted while another is going on is refused, not queued.
 */
public class SingleThreadedRunLock implements RunLock {
    private final AtomicBoolean _running = new AtomicBoolean(false);

    public boolean tryLock() {
        return tryLock(System.currentTimeMillis());
    }

    public boolean tryLock(long time) {
        return _running.compareAndSet(false, true);
    }

    public void release(boolean success) {
        _running.set(false);
    }
}
