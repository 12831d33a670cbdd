/*
 * Builds Lucene queries matching documents whose stored time, split into one field per time
 * resolution, equals a given calendar at a chosen resolution and at every coarser one up to year.
 * All field names share the prefix given at construction.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.search.index.search.impl.timeslicing.TimeResolution;

import java.util.Calendar;
import java.util.EnumSet;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class DateQueryFactory {
    
    private final String timeFieldPrefix;
   
    public DateQueryFactory(String timeFieldPrefix) {
        this.timeFieldPrefix = timeFieldPrefix;
    }
    /** 
     * Create a document query for a specific calendar time, with no better resolution than the specified one
     */
    public Query createQuery(Calendar calendar, TimeResolution resolution) {
        BooleanQuery query = new BooleanQuery();
        // EnumSet.range walks TimeResolution in declaration order from the given resolution to
        // YEAR inclusive, so the resolution must not be declared after YEAR. Each step adds a MUST
        // clause that every hit has to satisfy.
        for (TimeResolution currentResolution : EnumSet.range(resolution, TimeResolution.YEAR)) {
            String luceneField = timeFieldPrefix + currentResolution.getFieldSuffix();
            int resolutionValue = this.getCurrentResolutionValueFromCalendar(calendar, currentResolution);
            TermQuery termQuery = new TermQuery(new Term (luceneField, ""+resolutionValue));
            query.add(termQuery, BooleanClause.Occur.MUST);
        }
        
        return query;
    }
    
    private int getCurrentResolutionValueFromCalendar(Calendar calendar, TimeResolution currentResolution) {
        // If the calendar field reads 5 and the offset is 1, the term text becomes 6.
        return calendar.get(currentResolution.getResolution())+currentResolution.getOffset();
    }

}
