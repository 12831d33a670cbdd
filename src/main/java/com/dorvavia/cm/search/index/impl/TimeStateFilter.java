package com.dorvavia.cm.search.index.impl;

import java.io.IOException;
import java.util.BitSet;
import java.util.Date;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.QueryFilter;
import org.apache.lucene.search.TermQuery;

/**
 * Lucene Filter that filters a Lucene Document based on values in its "ontime", "offtime" and "timestate" fields.
 *
 */
public class TimeStateFilter extends Filter {

    public static final String ON_TIME = "ontime";
    public static final String ON_TIME_DEFINED = "ontimedefined";
    public static final String OFF_TIME = "offtime";
    public static final String OFF_TIME_DEFINED = "offtimedefined";
    public static final String TIMESTATE = "timestate";

    private QueryFilter timeStateControlledFilter;
    private QueryFilter onTimeDefinedFilter;
    private QueryFilter offTimeDefinedFilter;

    private DateFilter alreadyActiveFilter;
    private DateFilter notYetInactiveFilter;

    
    /**
     * Creates a new TimeStateFilter.
     * 
     * @param filterDate filter date to apply
     */
    public TimeStateFilter(Date filterDate) {
    	// The date is fixed at construction, so one instance always filters against the same
    	// moment.
    	alreadyActiveFilter = DateFilter.Before(ON_TIME, filterDate);
        notYetInactiveFilter = DateFilter.After(OFF_TIME, filterDate);

        // Matches only documents whose field holds the exact term "true".
        timeStateControlledFilter = new QueryFilter(new TermQuery(new Term(
                TIMESTATE, "true")));

        onTimeDefinedFilter = new QueryFilter(new TermQuery(new Term(
                ON_TIME_DEFINED, "true")));

        offTimeDefinedFilter = new QueryFilter(new TermQuery(new Term(
                OFF_TIME_DEFINED, "true")));
    }

    /**
     * Builds a new result set on every call from five sub-filter sets over the same reader.
     */
    @Override
    public BitSet bits(IndexReader reader) throws IOException {
        // Compute the bit sets of the sub filters
        BitSet timeStateControlledSet = timeStateControlledFilter
                .bits(reader);
        BitSet alreadyActiveSet = alreadyActiveFilter.bits(reader);
        BitSet notYetInactiveSet = notYetInactiveFilter.bits(reader);

        BitSet onTimeDefinedSet = onTimeDefinedFilter.bits(reader);
        BitSet offTimeDefinedSet = offTimeDefinedFilter.bits(reader);

        // BitSet.size() is the bit capacity, a multiple of 64, so it can exceed the document
        // count. get() past a set's end returns false.
        int size = timeStateControlledSet.size();

        BitSet resultBitSet = new BitSet(size);

        // Apply the time filter to all the documents.
        for (int i = 0; i < size; i++) {
            boolean timeStateControlled = timeStateControlledSet.get(i);
            boolean alreadyActive = alreadyActiveSet.get(i);
            boolean notYetInactive = notYetInactiveSet.get(i);
            boolean onTimeDefined = onTimeDefinedSet.get(i);
            boolean offTimeDefined = offTimeDefinedSet.get(i);

            // Documents not under time state control always pass. Controlled ones pass when
            // on-time has passed and off-time has not. A missing off-time counts as open-ended
            // once started, and a missing on-time counts as started while off-time lies ahead. For
            // example, a document that is controlled, has no on-time and has an off-time still
            // ahead passes.
            boolean result = !timeStateControlled // not controlled
                        || (timeStateControlled // controlled and within the
                                                // interval
                                && alreadyActive && notYetInactive)
                        || (timeStateControlled // controlled and started, but
                                                // we still don't have an offtime
                                && alreadyActive && !offTimeDefined)
                        || (timeStateControlled // controlled, no on time
                                                // defined and the off time
                                                // not yet reached
                                && !onTimeDefined && notYetInactive);

            resultBitSet.set(i, result);
        }

        return resultBitSet;
    }
}
