package com.dorvavia.metrics;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This class provides a mechanism to log operations. The
 * operations to be logged are logged into the loggers with
 * name based on the given parameters.
 *
 * For example:
 * When logDuration ("context1", "op1", ...) is called,
 * the duration is logged to the logger with the name
 * "duration.context1.op1".
 *
 * When logOperation ("context1", "op1", ...) is called,
 * the count is logged to the logger with the name
 * "operation.context1.op1".
 *
 * etc ...
 */
@PublicApi
public interface MetricsReporterServer {

    // ------------------------------------------------------------
    //                      Duration Reporters
    // ------------------------------------------------------------

    /**
     * Is the given name enabled for Duration logging. The logger's name is the
     * concatenation of this MetricsReporterServer's prefix and the given name
     * (parameter).
     * <p>
     * This method can be used to avoid expensive computations only needed for
     * computing variables (passed e.g. to logDuration).
     */
    public boolean shouldLogDuration(String name, String operation);

    /**
     * Counterpart of shouldLogDuration for operation counts. Check it before computing costly
     * arguments for logOperation.
     */
    public boolean shouldLogOperation(String name, String operation);

    /**
     * Counterpart of shouldLogDuration for last values. Check it before computing costly arguments
     * for logLastValue.
     */
    public boolean shouldLogLastValue(String name, String operation);

    /**
     * @param time
     *            Time when operation took place (in milliseconds)
     * @param name
     *            Name of the logger
     * @param operation
     *            Name of operation to log
     * @param key
     *            Key for logging
     * @param duration
     *            Time the operation took (in milliseconds)
     */
    public void logDuration(long time, String name, String operation, String key, long duration);

    /**
     * @param name
     *            Name of the logger
     * @param operation
     *            Name of operation to log. Will use the current time as a
     *            logging key.
     */
    public void logDuration(String name, String operation, String key, long duration);

    /**
     * @param time
     *            Time when operation took place (in milliseconds)
     */
    public void logOperation(long time, String name, String operation, String key, long cnt);

    /**
     * Use the current time as a logging key.
     */
    public void logOperation(String name, String operation, String key, long cnt);

    /**
     * Records the latest value for name and operation under key, at the given time in
     * milliseconds. The value is an int, while operation counts are long.
     */
    public void logLastValue(long time, String name, String operation, String key, int value);

    /**
     * Same as the timed variant, but the time is left to the implementation.
     */
    public void logLastValue(String name, String operation, String key, int value);

    /**
     * @param time
     *            Time when operation took place (in milliseconds)
     * @param name
     *            Name of the logger
     * @param operation
     *            Name of operation to log
     * @param duration
     *            Time the operation took (in milliseconds)
     */
    public void logDuration(long time, String name, String operation, long duration);

    /**
     * @param name
     *            Name of the logger
     * @param operation
     *            Name of operation to log. Will use the current time as a
     *            logging key.
     */
    public void logDuration(String name, String operation, long duration);

    /**
     * @param time
     *            Time when operation took place (in milliseconds)
     */
    public void logOperation(long time, String name, String operation, long cnt);

    /**
     * Use the current time as a logging key.
     */
    public void logOperation(String name, String operation, long cnt);

    /**
     * Last-value variant without a key, at the given time in milliseconds. The parameter is named
     * cnt but holds the value.
     */
    public void logLastValue(long time, String name, String operation, int cnt);

    /**
     * Keyless last value, with the time left to the implementation.
     */
    public void logLastValue(String name, String operation, int cnt);

    /**
     * Create an instance specifically for a given logger name
     */
    public MetricsReporter createMetricsReporter(String name);

    /**
     * Like createMetricsReporter, but it also takes a group name and an instance name.
     */
    public MetricsReporter createGroupedMetricsReporter(String name, String groupName, String instanceName);

    /**
     * Set a key (path in the logger) to all logs performed in the current thread.
     */
    public void pushKey(String key);

    /**
     * Remove a key from the logging key stack.
     */
    public void popKey(String key);

    /**
     * Get the current tailing key.
     */
    public String getKey();
}
