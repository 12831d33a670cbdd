package com.dorvavia.application;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A bean for use with recurring functionality to allow monitoring when and how
 * frequently events of a given type occurs (e.g. heartbeats, indexing, be
 * received). It has both a minimum of function, as well as a minimum of
 * interference with timing or performance of the task being monitored.
 *
 *
 */
public class RecurringEventMonitorBean {

    /**
     * Number of latest event times kept.
     */
    private static final int EVENT_LIST_SIZE = 10;

    /**
     * Newest first, capped at 10 entries.
     */
    private final LinkedList<Long> _lastEventTimes;

    private final ReadWriteLock _lock = new ReentrantReadWriteLock();

    private long _maxTimeBetweenHeartbeats;
    private long _totalTime;
    private long _invocations;

    public RecurringEventMonitorBean() {
        this._lastEventTimes = new LinkedList<Long>();
    }

    /**
     * Returns -1 when no event has been recorded.
     */
    private long getLastEventTime() {
        Lock lock = _lock.readLock();

        try {
            lock.lock();
            return this._lastEventTimes.size() == 0 ? -1 : this._lastEventTimes
                    .getFirst();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Before any event this is Date(-1), one millisecond before the epoch.
     */
    public Date getTimeOfLastEvent() {
        return new Date(getLastEventTime());
    }

    public List<Long> getTimesOfLatestEvents() {
        Lock lock = _lock.readLock();

        try {
            lock.lock();
            // Returns a snapshot copy taken under the read lock. Later events do not change it.
            return (List<Long>) this._lastEventTimes
                    .clone();
        } finally {
            lock.unlock();
        }
    }

    public long getTimeSinceLastEvent() {
        return System.currentTimeMillis() - getLastEventTime();
    }

    /**
     * Set the last time an event occurred. Depending on the threading
     * properties of the context calling this, this may be a performance
     * bottleneck.
     *
     * @param lastTime
     *            Last time an event occurred, as returned by
     *            {@link System#currentTimeMillis()}.
     */
    public void setLastEventTime(long lastTime) {
        Lock lock = _lock.writeLock();

        try {
            lock.lock();

            // The first event adds 0 to the total but still counts as an invocation. For events at
            // 0, 100 and 300 ms, the total is 300 over 3 invocations, an average of 100.00.
            long timeBetweenHeartbeats =
                    _lastEventTimes.isEmpty() ?
                            0 : (lastTime - _lastEventTimes.getFirst());

            this._lastEventTimes.addFirst(lastTime);

            // If we have more elements in the array than we want, remove one.
            if (this._lastEventTimes.size() > RecurringEventMonitorBean.EVENT_LIST_SIZE) {
                this._lastEventTimes.removeLast();
            }

            _totalTime += timeBetweenHeartbeats;
            _invocations++;

            if (timeBetweenHeartbeats > _maxTimeBetweenHeartbeats) {
                _maxTimeBetweenHeartbeats = timeBetweenHeartbeats;
            }
        } finally {
            lock.unlock();
        }
    }

    public long getMaxTimeBetweenEvents() {
        return _maxTimeBetweenHeartbeats;
    }

    /**
     * Call only after at least one event. With zero invocations, 0/0 is NaN and BigDecimal.valueOf
     * throws NumberFormatException.
     */
    public BigDecimal getAverageTimeBetweenEvents() {
        return (BigDecimal.valueOf((double) _totalTime / _invocations))
                .setScale(2, RoundingMode.HALF_EVEN);
    }
}
