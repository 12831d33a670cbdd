package com.dorvavia.cm.adapter;

import com.dorvavia.service.cm.api.ContentId;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/*
 * Keeps track of the content adapter statistics: the number of successful and
 * failed getContent() operations, and the number of waits in the batch load.
 */
public class AdapterStatistics {

    /*
     * Immutable holder for a time and a content ID.
     */
    private static class TimeContentId {

        /**
         * Duration in nanoseconds, as passed to the add methods.
         */
        public final long time;

        public final ContentId contentId;

        public TimeContentId(long time, ContentId contentId) {
            this.time = time;
            this.contentId = contentId;
        }
    }

    /*
     * Thread safe holder for two longs, one atomic reference and the content
     * id.
     */
    private static class StatisticsHolder {

        private final AtomicLong counter = new AtomicLong();

        private final AtomicLong timer = new AtomicLong();

        private final AtomicReference<TimeContentId> timeContentId = new AtomicReference<TimeContentId>();

        /**
         * Keeps the largest duration seen. On a tie the existing entry and its id are kept. A
         * failed compareAndSet means another thread replaced the value, so the check repeats
         * against the new one until the stored time is at least as large.
         */
        void updateSlowest(long slower, ContentId slowerId) {
            TimeContentId current = this.timeContentId.get();
            if (current != null && current.time > slower) {
                return;
            }

            TimeContentId update = new TimeContentId(slower, slowerId);

            while (current == null || current.time < update.time) {
                if (this.timeContentId.compareAndSet(current, update)) {
                    return;
                }

                current = this.timeContentId.get();
            }
        }
    }

    private final StatisticsHolder _successful = new StatisticsHolder();

    private final StatisticsHolder _failed = new StatisticsHolder();

    private final StatisticsHolder _wait = new StatisticsHolder();

    private final StatisticsHolder _waitTimeout = new StatisticsHolder();

    /**
     * Adds a successful getContent() call to the statistics.
     * 
     * @param durationInNanoSeconds
     *            the getContent() call duration.
     * @param contentId
     *            the content ID, used for recording the slowest call).
     */
    public void addSuccessful(long durationInNanoSeconds, ContentId contentId) {
        // These three updates are separate atomic steps, so a reader may see the count change
        // before the time or the slowest entry.
        this._successful.counter.incrementAndGet();
        this._successful.timer.addAndGet(durationInNanoSeconds);
        this._successful.updateSlowest(durationInNanoSeconds, contentId);
    }

    /**
     * Adds a failed getContent() call to the statistics.
     * 
     * @param durationInNanoSeconds
     *            the getContent() call duration.
     * @param contentId
     *            the content ID, used for recording the latest fail.
     */
    public void addFailed(long durationInNanoSeconds, ContentId contentId) {
        this._failed.counter.incrementAndGet();
        this._failed.timer.addAndGet(durationInNanoSeconds);
        // Failures overwrite unconditionally, so this records the latest failure rather than the
        // slowest.
        this._failed.timeContentId.set(new TimeContentId(durationInNanoSeconds,
                contentId));
    }

    /**
     * Adds a wait to the batch load wait statistics.
     * 
     * @param durationInNanoSeconds
     *            the time of the wait.
     * @param contentId
     *            the content ID. Note that this is actually not recorded, it's
     *            just passed to make the method signature similar to
     *            addSuccessful and addFailed.
     */
    public void addWait(long durationInNanoSeconds, ContentId contentId) {
        this._wait.counter.incrementAndGet();
        this._wait.timer.addAndGet(durationInNanoSeconds);
    }

    /**
     * Adds a batch load wait timeout to the statistics.
     * 
     * @param durationInNanoSeconds
     *            the time of the wait.
     * @param contentId
     *            the content ID. Note that this is actually not recorded, it's
     *            just passed to make the method signature similar to
     *            addSuccessful and addFailed.
     */
    public void addWaitTimeout(long durationInNanoSeconds, ContentId contentId) {
        // Only counted; the duration is ignored for timeouts.
        this._waitTimeout.counter.incrementAndGet();
    }

    /**
     * Returns the number of successful getContent() calls for this adapter.
     * 
     * @return the number of successful getContent() calls for this adapter.
     */
    public long getNumberOfSuccessfulGetContent() {
        return this._successful.counter.get();
    }

    /**
     * Returns the average get content time for this adapter's successful
     * get-content calls.
     * 
     * @return the average get content time for this adapter's successful get
     *         content calls.
     */
    public long getAverageSuccessfulGetContentTime() {
        // Result is in milliseconds, 0 when nothing succeeded.
        long successfulCount = getNumberOfSuccessfulGetContent();

        if (successfulCount == 0) {
            // No successful retrievals, return zero.
            return 0;
        }

        // The total is cut to whole milliseconds before dividing. For example, 3 calls totalling
        // 2,500,000 ns give 2 / 3 = 0.
        return getTotalTimeOfSuccessfulGetContent() / successfulCount;
    }

    /**
     * Returns the time of the slowest successful getContent() call.
     * 
     * @return the time of the slowest successful get-content call.
     */
    public long getSlowestSuccessfulGetContentTime() {
        TimeContentId obj = this._successful.timeContentId.get();

        // Converted to milliseconds; 0 when no call has been recorded.
        return TimeUnit.NANOSECONDS.toMillis(obj == null ? 0 : obj.time);
    }

    /**
     * Returns the ID of the content of the slowest successful getContent() call.
     * 
     * @return the ID of the content of the slowest successful getContent()
     *         call.
     */
    public String getSlowestSuccessfulGetContentId() {
        TimeContentId obj = this._successful.timeContentId.get();

        // Returns the string "null" when nothing has been recorded.
        return String.valueOf(obj == null ? "null" : obj.contentId);
    }

    /**
     * Returns the percentage of successful among all getContent() calls.
     * 
     * @return the percentage of successful among all getContent() calls.
     */
    public int getSuccessfulGetContentPercentage() {
        long successfulCount = getNumberOfSuccessfulGetContent();

        // Also returns 0 when there are failures but no successes, which avoids dividing by zero.
        if (successfulCount == 0) {
            // No successful retrievals, return zero.
            return 0;
        }

        // For example, 2 successes and 1 failure give 100.0 / 3 * 2 = 66.67, which rounds to 67.
        return (int) Math.round(100.0
                / (successfulCount + getNumberOfFailedGetContent())
                * successfulCount);
    }

    /*
     * Returns the total getContent() time for successful calls.
     */
    private long getTotalTimeOfSuccessfulGetContent() {
        return TimeUnit.NANOSECONDS.toMillis(this._successful.timer.get());
    }

    /**
     * Returns the number of failed getContent() calls for this adapter.
     * 
     * @return the number of failed getContent() calls for this adapter.
     */
    public long getNumberOfFailedGetContent() {
        return this._failed.counter.get();
    }

    /**
     * Returns the ID identifying the latest failed content fetch.
     * 
     * @return the ID identifying the latest failed content fetch.
     */
    public String getLatestFailedGetContentId() {
        TimeContentId obj = this._failed.timeContentId.get();

        // Returns the string "none" when no failure has been recorded.
        return String.valueOf(obj == null ? "none" : obj.contentId);
    }

    /**
     * Returns the number of waits for fetching the content.
     * 
     * @return the number of waits for fetching content.
     */
    public long getNumberOfWaits() {
        return this._wait.counter.get();
    }

    /**
     * Returns the average wait time while performing bulk loads.
     * 
     * @return the average wait time while performing bulk loads.
     */
    public long getAverageWaitTime() {
        long count = getNumberOfWaits();

        if (count == 0) {
            return 0;
        }

        // Same millisecond truncation as the successful average.
        return getTotalTimeOfWaits() / count;
    }

    /*
     * Returns the total bulk load wait time.
     */
    private long getTotalTimeOfWaits() {
        return TimeUnit.NANOSECONDS.toMillis(this._wait.timer.get());
    }

    /**
     * Returns the number of wait time outs that have occurred while performing
     * bulk loads.
     * 
     * @return the number of wait time outs that have occurred while performing
     *         bulk loads.
     */
    public long getNumberOfWaitTimeouts() {
        return this._waitTimeout.counter.get();
    }
}
