package com.dorvavia.common.concurrent;

/**
 * Takes the given locks in order; the run may start only if all of them let it. Locks already
 * taken are released (as not successful) when a later one refuses.
 */
public class ChainedRunLock implements RunLock {
    private final RunLock[] _locks;

    public ChainedRunLock(RunLock... locks) {
        _locks = locks;
    }

    public boolean tryLock() {
        return tryLock(System.currentTimeMillis());
    }

    public boolean tryLock(long time) {
        for (int i = 0; i < _locks.length; i++) {
            if (!_locks[i].tryLock(time)) {
                for (int j = i - 1; j >= 0; j--) {
                    _locks[j].release(false);
                }

                return false;
            }
        }

        return true;
    }

    public void release(boolean success) {
        for (int i = _locks.length - 1; i >= 0; i--) {
            _locks[i].release(success);
        }
    }
}
