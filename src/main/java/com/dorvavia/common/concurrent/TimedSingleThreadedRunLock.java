package com.dorvavia.common.concurrent;

/**
 * Lets one run at a time and at most one run per interval. With FIXED_RATE the next run is due
 * one interval after the start of the previous one, with FIXED_DELAY one interval after its end.
 */
public class TimedSingleThreadedRunLock extends SingleThreadedRunLock {

    public enum TimerType {
        FIXED_RATE, FIXED_DELAY
    }

    private final TimerType _timerType;

    private final long _interval;

    /**
     * 0 at first, so the first run is due at once.
     */
    private volatile long _nextRunTime;

    private volatile long _startTime;

    public TimedSingleThreadedRunLock(TimerType timerType, long interval) {
        _timerType = timerType;
        _interval = interval;
    }

    public boolean tryLock(long time) {
        if (time < _nextRunTime || !super.tryLock(time)) {
            return false;
        }

        // Checked again under the lock, since another run may just have ended.
        if (time < _nextRunTime) {
            super.release(false);
            return false;
        }

        _startTime = time;

        return true;
    }

    /**
     * A run that failed is due again at once.
     */
    public void release(boolean success) {
        if (success) {
            if (_timerType == TimerType.FIXED_RATE) {
                _nextRunTime = _startTime + _interval;
            } else {
                _nextRunTime = System.currentTimeMillis() + _interval;
            }
        }

        super.release(success);
    }
}
