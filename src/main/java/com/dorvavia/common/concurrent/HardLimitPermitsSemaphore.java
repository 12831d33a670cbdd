package com.dorvavia.common.concurrent;

/**
 * Two semaphores in one: the hard one caps how many threads may hold or wait for a permit, the
 * soft one how many may run at once (waiting up to its timeout).
 */
public class HardLimitPermitsSemaphore {
    private final AlterableFIFOSemaphore _hard;

    private final AlterableFIFOSemaphore _soft;

    public HardLimitPermitsSemaphore(AlterableFIFOSemaphore hard, AlterableFIFOSemaphore soft) {
        _hard = hard;
        _soft = soft;
    }

    /**
     * A true result must be followed by release.
     */
    public boolean tryAcquire() throws InterruptedException {
        if (!_hard.tryAcquireWait()) {
            return false;
        }

        boolean acquired = false;

        try {
            acquired = _soft.tryAcquireWait();
        } finally {
            if (!acquired) {
                _hard.release();
            }
        }

        return acquired;
    }

    public void release() {
        _soft.release();
        _hard.release();
    }
}
