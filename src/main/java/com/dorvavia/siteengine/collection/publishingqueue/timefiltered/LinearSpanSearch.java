/*
 * Finds the date spans that contain a given date by checking each span in turn.
 */
package com.dorvavia.siteengine.collection.publishingqueue.timefiltered;

import com.dorvavia.siteengine.timepublishing.DateSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class LinearSpanSearch implements SpanSearch {

	private List<? extends DateSpan> spans;

    public LinearSpanSearch(List<? extends DateSpan> spans) {
        this.spans = spans;
    }

    /**
     *
     * @param date
     * @return DateSpans whose start and stop dates enclose the Date date.
     */
    public Collection<DateSpan> getMatchingSpans(Date date) {

        List<DateSpan> matchingSpans = new ArrayList<DateSpan>();

        for (DateSpan element : spans) {

            // Both ends are inclusive: a date equal to a span's start or stop date matches.
            // Results keep the input order, and no match gives an empty list.
            if (element.getStartDate().compareTo(date) <= 0
                    && element.getStopDate().compareTo(date) >= 0) {

                matchingSpans.add(element);
            }
        }

        return matchingSpans;
    }
}
