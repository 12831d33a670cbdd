package com.dorvavia.siteengine.timepublishing;

import java.util.Date;

/** Represents a span between two dates. */
public interface DateSpan {
    /**
     * A span whose start equals its stop marks one date.
     */
    public Date getStartDate();

    public Date getStopDate();
}
