package com.dorvavia.common.concurrent;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Until a first run has succeeded, callers wait for each other and run one at a time; after that
 * every caller passes at once.
 */
public class SynchronizeOnFirstRunLock implements RunLock {
    private final ReentrantLock _lock = new ReentrantLock(true);

    private volatile boolean _succeeded;

    public boolean tryLock() {
        return tryLock(System.currentTimeMillis());
    }

    public boolean tryLock(long time) {
        if (!_succeeded) {
            _lock.lock();

            if (_succeeded) {
                // Another caller got there first.
                _lock.unlock();
            }
        }

        return true;
    }

    public void release(boolean success) {
        if (_lock.isHeldByCurrentThread()) {
            if (success) {
                _succeeded = true;
            }

            _lock.unlock();
        }
    }
}
