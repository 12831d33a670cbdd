/*
 * Pairs a date span with the content it came from, delegating the start and stop dates to the
 * wrapped span so that a matching span can be traced back to its content.
 */
package com.dorvavia.siteengine.collection.publishingqueue.timefiltered;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.siteengine.timepublishing.DateSpan;

import java.util.Date;

public class WrappedDateSpan implements DateSpan
{
    private final DateSpan dateSpan;
    private final ContentReference contentReference;
    
    public WrappedDateSpan(DateSpan dateSpan, ContentReference contentReference)
    {
        this.dateSpan = dateSpan;
        this.contentReference = contentReference;
    }

    @Override
    public Date getStartDate()
    {
        return dateSpan.getStartDate();
    }

    @Override
    public Date getStopDate()
    {
        return dateSpan.getStopDate();
    }
    
    public ContentReference getContentReference()
    {
        return contentReference;
    }
}
