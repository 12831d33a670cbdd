package com.dorvavia.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Settings for the PacemakerComponent, which triggers the application heartbeat: whether it
 * runs, at fixed rate or with fixed delay, and the interval in seconds (default 1).
 */
@PublicApi
public class PacemakerSettings {
    public final static double DEFAULT_INTERVAL = 1.0d;

    private boolean _enabled = true;

    private boolean _fixedRate = false;

    private double _interval = DEFAULT_INTERVAL;

    public PacemakerSettings() {
    }

    /**
     * Copies settings; a null argument throws NullPointerException.
     */
    public PacemakerSettings(PacemakerSettings settings)
            throws NullPointerException {
        setEnabled(settings.isEnabled());
        setFixedRate(settings.isFixedRate());
        setInterval(settings.getInterval());
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    /**
     * True: heartbeats start interval apart; false: interval passes between the end of one and
     * the start of the next.
     */
    public boolean isFixedRate() {
        return _fixedRate;
    }

    public void setFixedRate(boolean fixedRate) {
        _fixedRate = fixedRate;
    }

    /**
     * Seconds between heartbeats.
     */
    public double getInterval() {
        return _interval;
    }

    public void setInterval(double interval) {
        _interval = interval;
    }

    @Override
    public String toString() {
        return "Enabled: " + _enabled + ", fixed rate: " + _fixedRate + ", interval: " + _interval;
    }
}
