/*
 * Paces a loop: each sleep call returns at least interval milliseconds after the previous one
 * returned.
 */
package com.dorvavia.common.lang;

public class Sleeper {
    private final long interval;
    /**
     * Starts at zero, so the first sleep returns at once.
     */
    private long nextWakeupTime;

    public Sleeper(long interval) {
        this.interval = interval;
    }

    public void sleep() throws InterruptedException {
        long timeToSleep = nextWakeupTime - System.currentTimeMillis();

        if (timeToSleep > 0) {
            Thread.sleep(timeToSleep);
        }

        nextWakeupTime = System.currentTimeMillis() + interval;
    }
}
