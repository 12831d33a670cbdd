package com.dorvavia.siteengine.timepublishing;

import java.util.List;

/**
 * Contract for policies that hold DateSpans together with the pattern their editing widget
 * displays them in.
 */
public interface Periodicity {
    
    /**
     * Returns the time spans for when the entity managed by this policy is to be 
     * applicable.
     * 
     * @return List<DateSpan>
     */
    public abstract List<? extends DateSpan> getDateSpans();

    /**
     * @param dateSpans List<DateSpan>
     */
    public abstract void setDateSpans(List<? extends DateSpan> dateSpans);

    /**
     * Returns the date format used for the user interface of the policy widget.
     * 
     * @return a date format
     */
    public abstract String getDateFormat();
}
