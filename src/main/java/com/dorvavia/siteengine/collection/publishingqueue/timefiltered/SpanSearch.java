/*
 * Declares a lookup of the date spans that match a given date.
 */
package com.dorvavia.siteengine.collection.publishingqueue.timefiltered;

import com.dorvavia.siteengine.timepublishing.DateSpan;

import java.util.Collection;
import java.util.Date;

public interface SpanSearch
{
    public Collection<DateSpan> getMatchingSpans(Date date);
}
