package com.dorvavia.cm.search.index.impl;

import java.io.IOException;
import java.util.BitSet;
import java.util.Date;

import org.apache.lucene.document.DateField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.RangeFilter;

/**
 * Lucene Filter matching documents whose date field (DateField encoding) is on or before, or on or
 * after, a given date.
 */
public class DateFilter extends Filter {

    private static final long serialVersionUID = 1L;

    private final RangeFilter range;

    private DateFilter(RangeFilter range) {
        this.range = range;
    }

    /**
     * Documents whose field holds a date on or before the given date.
     */
    public static DateFilter Before(String field, Date date) {
        return new DateFilter(RangeFilter.Less(field, DateField.dateToString(date)));
    }

    /**
     * Documents whose field holds a date on or after the given date.
     */
    public static DateFilter After(String field, Date date) {
        return new DateFilter(RangeFilter.More(field, DateField.dateToString(date)));
    }

    @Override
    public BitSet bits(IndexReader reader) throws IOException {
        return range.bits(reader);
    }

    @Override
    public String toString() {
        return range.toString();
    }
}
