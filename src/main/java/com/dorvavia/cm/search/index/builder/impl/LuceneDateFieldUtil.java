/*
 * Splits one point in time into five stored, untokenized fields, named by a caller-given prefix
 * followed by time, hour, date, month or year. The date is first turned into a Calendar by
 * TimeUtil.getCalendarUTC, and all five values are read from that one calendar.
 */
package com.dorvavia.cm.search.index.builder.impl;

import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.util.impl.LuceneDocumentLegacyTranslator;

import java.util.Calendar;
import java.util.Date;

import org.apache.lucene.document.DateField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Adds various date fields to the index.
 */
public class LuceneDateFieldUtil
{
    /**
     * The date must not be null, since its milliseconds are read at once.
     */
    public static void addDateFields(String fieldPrefix, Date date, Document document)
    {
        addDateFields(fieldPrefix, TimeUtil.getCalendarUTC(date.getTime()), document);
    }

    private static void addDateFields(String fieldPrefix, Calendar calendar, Document document)
    {
        // DateField.timeToString gives a fixed-width string that sorts in time order, so time
        // ranges can be searched as string ranges.
        LuceneDocumentLegacyTranslator.addToDocument(document, new Field(fieldPrefix + "time", DateField.timeToString(calendar
            .getTimeInMillis()), Field.Store.YES, Field.Index.UN_TOKENIZED));

        // HOUR_OF_DAY is the 24-hour clock, so 3 pm is indexed as 15, with no zero padding.
        LuceneDocumentLegacyTranslator.addToDocument(document, new Field(fieldPrefix
            + "hour", Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)), Field.Store.YES,
            Field.Index.UN_TOKENIZED));

        LuceneDocumentLegacyTranslator.addToDocument(document, new Field(fieldPrefix + "date", Integer
            .toString(calendar.get(Calendar.DAY_OF_MONTH)), Field.Store.YES,
            Field.Index.UN_TOKENIZED));

        // Calendar.MONTH counts from zero, so one is added: March is 2 in the calendar and is
        // indexed as 3.
        LuceneDocumentLegacyTranslator.addToDocument(document, new Field(fieldPrefix + "month", Integer
            .toString(calendar.get(Calendar.MONTH) + 1), Field.Store.YES,
            Field.Index.UN_TOKENIZED));

        LuceneDocumentLegacyTranslator.addToDocument(document, new Field(fieldPrefix + "year", Integer
            .toString(calendar.get(Calendar.YEAR)), Field.Store.YES,
            Field.Index.UN_TOKENIZED));
    }

}
