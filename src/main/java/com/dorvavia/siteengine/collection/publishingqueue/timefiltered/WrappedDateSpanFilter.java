/*
 * Turns a date into the set of contents whose wrapped spans match it. A LinearSpanSearch finds the
 * matching spans, and each span's content reference becomes a key mapped to itself.
 */
package com.dorvavia.siteengine.collection.publishingqueue.timefiltered;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.siteengine.timepublishing.DateSpan;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WrappedDateSpanFilter implements DateFilter
{
    private final LinearSpanSearch spanSearch;

    public WrappedDateSpanFilter(List<WrappedDateSpan> spansToFilter)
    {
        spanSearch = new LinearSpanSearch(spansToFilter);
    }

    @Override
    public Map<ContentReference, ContentReference> filter(Date date)
    {
        Collection<DateSpan> matchingSpans = spanSearch.getMatchingSpans(date);
        return getContentReferencesFromSpans(matchingSpans);
    }

    private Map<ContentReference, ContentReference> getContentReferencesFromSpans(
            Collection<DateSpan> matchingSpans)
    {
        Map<ContentReference, ContentReference> contentReferenceMap = new HashMap<ContentReference, ContentReference>();
        for (DateSpan dateSpan : matchingSpans)
        {
            // Every span returned by the search must be a WrappedDateSpan; this cast relies on the
            // constructor's list holding only those.
            WrappedDateSpan wDateSpan = (WrappedDateSpan) dateSpan;
            // Keying by the reference collapses duplicates, so a content with two matching spans
            // appears only once.
            contentReferenceMap.put(wDateSpan.getContentReference(), wDateSpan.getContentReference());
        }
        return contentReferenceMap;
    }
}
