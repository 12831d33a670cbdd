package com.dorvavia.metrics;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Binds one logger name to a MetricsReporterServer. Every method forwards to the server with that
 * name inserted after the time argument, if one is given.
 */
@PublicApi
public final class MetricsReporter
{
    /**
     * Both fields are set only in the constructor. A null server makes every call throw
     * NullPointerException.
     */
    private String _name;
    private MetricsReporterServer _mts;

    public MetricsReporter (String name, MetricsReporterServer mts) {
        _name = name;
        _mts  = mts;
    }

    // ------------------------------------------------------------
    //                      Duration Reporters
    // ------------------------------------------------------------

    /**
     * Is the given name enabled for Duration logging. The logger's name is
     * the name of this MetricsReporter (given at the creation of the
     * MetricsReporter) combined with the given operation (parameter).
     * <p>
     * This method can be used to avoid expensive computations only
     * needed for computing variables (passed e.g. to logDuration).
     */
    public boolean shouldLogDuration (String operation) {
        return _mts.shouldLogDuration(_name, operation);
    }

    /**
     * Same as shouldLogDuration, but for operation counts.
     */
    public boolean shouldLogOperation (String operation) {
        return _mts.shouldLogOperation(_name, operation);
    }

    /**
     * Same as shouldLogDuration, but for last-value logging.
     */
    public boolean shouldLogLastValue (String operation) {
        return _mts.shouldLogLastValue(_name, operation);
    }

    /**
     * @param time Time when operation took place (in milliseconds)
     * @param operation Name of operation to log
     * @param key Key for logging
     * @param duration Time the operation took (in milliseconds)
     */
    public void logDuration (long time, String operation, String key, long duration) {
        _mts.logDuration(time, _name, operation, key, duration);
    }

    /**
     * @param operation Name of operation to log. Will use the current time as a logging key.
     */
    public void logDuration (String operation, String key, long duration) {
        _mts.logDuration(_name, operation, key, duration);
    }

    /**
     * @param time Time when operation took place (in milliseconds)
     */
    public void logOperation (long time, String operation, String key, int cnt) {
        // The int count is widened to long for the server's logOperation.
        _mts.logOperation(time, _name, operation, key, cnt);
    }

    /**
     * Use the current time as a logging key.
     */
    public void logOperation (String operation, String key, int cnt) {
        _mts.logOperation(_name, operation, key, cnt);
    }

    /**
     * Unlike counts, the value stays an int on the server side.
     */
    public void logLastValue (long time, String operation, String key, int value) {
        _mts.logLastValue(time, _name, operation, key, value);
    }

    public void logLastValue (String operation, String key, int value) {
        _mts.logLastValue(_name, operation, key, value);
    }

    /**
     * @param time Time when operation took place (in milliseconds)
     * @param operation Name of operation to log
     * @param duration Time the operation took (in milliseconds)
     */
    public void logDuration (long time, String operation, long duration) {
        _mts.logDuration(time, _name, operation, duration);
    }

    /**
     * @param operation Name of operation to log. Will use the current time as a logging key.
     */
    public void logDuration (String operation, long duration) {
        _mts.logDuration(_name, operation, duration);
    }

    /**
     * @param time Time when operation took place (in milliseconds)
     */
    public void logOperation (long time, String operation, int cnt) {
        _mts.logOperation(time, _name, operation, cnt);
    }

    /**
     * Use the current time as a logging key.
     */
    public void logOperation (String operation, int cnt) {
        _mts.logOperation(_name, operation, cnt);
    }

    /**
     * The parameter is named cnt, but it is forwarded as a last value, not a count.
     */
    public void logLastValue (long time, String operation, int cnt) {
        _mts.logLastValue(time, _name, operation, cnt);
    }

    /**
     * Without a time argument, the timestamp is left to the server.
     */
    public void logLastValue (String operation, int value) {
        _mts.logLastValue(_name, operation, value);
    }
}
