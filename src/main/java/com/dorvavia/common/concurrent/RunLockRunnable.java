package com.dorvavia.common.concurrent;

/**
 * Runs the wrapped runnable only when the run locks let it; otherwise run does nothing.
 * Exceptions from the runnable reach the caller.
 */
public class RunLockRunnable implements Runnable {
    private final Runnable _runnable;

    /**
     * Whether a run that throws counts as a successful run for the locks.
     */
    private final boolean _successOnException;

    private final RunLock _lock;

    public RunLockRunnable(Runnable runnable, boolean successOnException, RunLock... locks) {
        _runnable = runnable;
        _successOnException = successOnException;
        _lock = locks.length == 1 ? locks[0] : new ChainedRunLock(locks);
    }

    public void run() {
        if (!_lock.tryLock()) {
            return;
        }

        boolean success = _successOnException;

        try {
            _runnable.run();
            success = true;
        } finally {
            _lock.release(success);
        }
    }
}
