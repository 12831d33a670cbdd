package com.dorvavia.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Settings for the application status reporter.
 */
@PublicApi
public class ApplicationStatusReporterSettings {
    /** Default interval is 1 hour */
    public final static long DEFAULT_INTERVAL = 60 * 60 * 1000;

    /**
     * One hour in milliseconds by default: 60 * 60 * 1000 = 3,600,000.
     */
    private long _interval = DEFAULT_INTERVAL;

    public ApplicationStatusReporterSettings() {
    }

    /**
     * Constructor with settings to take the data from.
     */
    public ApplicationStatusReporterSettings(ApplicationStatusReporterSettings settings)
            throws NullPointerException {
        // Copies only the interval. A null argument throws NullPointerException.
        this.setInterval(settings.getInterval());
    }

    public long getInterval() {
        return _interval;
    }

    public void setInterval(long serviceReportedInterval) {
        // Stored as given, with no range check.
        this._interval = serviceReportedInterval;
    }

    @Override
    public String toString() {
        return "Interval: " + _interval;
    }
}
