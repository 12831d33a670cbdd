package com.dorvavia.cm.search.index.search.impl.timeslicing;

import java.util.Calendar;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 *  A search query constructed from a start time and a stop time. Will find
 *  all documents within the interval.
 */
public class TimeIntervalQueryFactory {

    /**
     * Calendar.get gives months starting with 0, while the index stores months starting with 1.
     */
    private static final int[] INDEX_OFFSET =
    { 0, 1, 0, 0 };

    /**
     * Integer values from Calendar.
     */
    private static final int[] FIELD =
    { Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY };

    /**
     * Index 0 to 3 means year, month, date and hour, in the same order as FIELD and INDEX_OFFSET.
     */
    private final String[] _indexFieldName;

    public TimeIntervalQueryFactory(String timeFieldPrefix) {
        _indexFieldName = new String[] {
                timeFieldPrefix + "year",
                timeFieldPrefix + "month",
                timeFieldPrefix + "date",
                timeFieldPrefix + "hour" };
    }

    /**
     * Creates a query matching all documents indexed between
     * fromTime and toTime.
     */
    public Query createIntervalQuery(Calendar fromTime, Calendar toTime) {

        // Reversed bounds are swapped, so the recursion can assume fromTime is not after toTime.
        if (fromTime.after(toTime)) {
            return createIntervalQuery(toTime, fromTime);
        }

        // The hour is the finest level, so both end hours are included whole and minutes are
        // ignored.
        return createTimeIntervalQuery(fromTime, toTime, 0);
    }

    /*
     * Builds the query for the given resolution (0 is year, 1 is month, 2 is date, 3 is hour).
     * If the interval spans several units at this resolution, it is split into the partial first
     * unit, the whole units in between and the partial last unit. Otherwise the unit must match
     * and the next finer resolution is restricted recursively.
     */
    private Query createTimeIntervalQuery(Calendar fromTime, Calendar toTime,
            int resolution) {

        // Split pieces are joined with SHOULD, which works as OR. A single unit uses MUST on its
        // term and on the finer restriction, which works as AND.
        BooleanQuery queries = new BooleanQuery();

        int field = FIELD[resolution];
        String indexField = _indexFieldName[resolution];
        int indexOffset = INDEX_OFFSET[resolution];

        int from = fromTime.get(field);
        int to = toTime.get(field);

        if (from != to) {
            Calendar firstMonthToTime = (Calendar) toTime.clone();

            // clear() also resets the coarser fields. The year is set again, because the length
            // of February depends on it; the recursion only reads this field and finer ones.
            firstMonthToTime.clear();
            firstMonthToTime.set(Calendar.YEAR, fromTime.get(Calendar.YEAR));
            firstMonthToTime.set(field, from + 1);

            // One millisecond before the next unit is the last instant of the from unit. For a
            // Calendar month of 2 (March), MONTH is set to 3, which gives April 1 00:00, minus 1
            // ms is March 31 23:59:59.999.
            firstMonthToTime.setTimeInMillis(firstMonthToTime.getTimeInMillis() - 1);

            queries.add(createTimeIntervalQuery(fromTime, firstMonthToTime, resolution), BooleanClause.Occur.SHOULD);

            // Whole units strictly between the ends need only their term. Calendar month 3 (April)
            // is stored as "4".
            for (int i = from + 1; i < to; i++) {
                queries.add(new TermQuery(new Term(indexField, String.valueOf(
                                        i + indexOffset))),
                                BooleanClause.Occur.SHOULD);
            }

            Calendar lastMonthFromTime = (Calendar) fromTime.clone();

            // After clear() the finer fields hold their minimum values, so this is the first
            // instant of the to unit.
            lastMonthFromTime.clear();
            lastMonthFromTime.set(field, to);

            queries.add(createTimeIntervalQuery(lastMonthFromTime, toTime, resolution), BooleanClause.Occur.SHOULD);
        } else {
            queries.add(new TermQuery(new Term(indexField, String.valueOf(
                            from + indexOffset))), BooleanClause.Occur.MUST);

            // Hour is the last resolution, so the recursion stops there.
            if (resolution < FIELD.length - 1) {
                queries.add(createTimeIntervalQuery(fromTime, toTime, resolution + 1), BooleanClause.Occur.MUST);
            }
        }

        return queries;
    }

}
