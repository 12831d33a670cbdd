package com.dorvavia.service.cm.timing;

/**
 ** Class which can aggregate call timing.
 */
public interface CallTimer
{
    /**
     * Register a method to be timed.
     */
    public void register(String className, String methodName);

    /**
     * Log the duration of one call to a method.
     */
    public void logCall(String className, String methodName, long duration);

    /**
     * Reset all timing.
     */
    public void reset();

    /**
     * Stop timing.
     */
    public void stop();

    /**
     * (Re)start timing.
     */
    public void start();
}
