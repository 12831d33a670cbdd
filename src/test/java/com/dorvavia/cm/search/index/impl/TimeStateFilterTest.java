/*
 * Builds an in-memory Lucene index of seven documents with on and off times around the current
 * moment, and checks which document numbers the bit set of TimeStateFilter marks for that moment.
 * document() writes the fields the filter reads, and the filter runs on a reader opened after the
 * writer is closed.
 */
package com.dorvavia.cm.search.index.impl;

import java.util.BitSet;
import java.util.Date;

import junit.framework.TestCase;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.DateField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.RAMDirectory;

/**
 * Time-state filtering of the Lucene index: documents under time-state control pass only between their on and off
 * times, an undefined time leaving that side open; documents not under control always pass.
 */
public class TimeStateFilterTest extends TestCase
{
    /**
     * One hour is 3,600,000 ms; every on and off time is a whole hour or more away from now, so
     * the filter's moment never falls on a boundary.
     */
    private static final long HOUR = 3600 * 1000L;

    public void testControlledDocumentsPassOnlyWithinTheirTimes() throws Exception
    {
        long now = System.currentTimeMillis();
        RAMDirectory directory = new RAMDirectory();
        // true creates a new index; documents are numbered 0 to 6 in the order they are added,
        // which the comments and the assertion rely on.
        IndexWriter writer = new IndexWriter(directory, new WhitespaceAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
        writer.addDocument(document(false, null, null));                                // 0 not controlled
        writer.addDocument(document(true, new Date(now - HOUR), new Date(now + HOUR))); // 1 within
        writer.addDocument(document(true, new Date(now + HOUR), new Date(now + 2 * HOUR))); // 2 not yet on
        writer.addDocument(document(true, new Date(now - 2 * HOUR), new Date(now - HOUR))); // 3 already off
        writer.addDocument(document(true, new Date(now - HOUR), null));                 // 4 on, no off time
        writer.addDocument(document(true, null, new Date(now + HOUR)));                 // 5 no on time, not yet off
        writer.addDocument(document(true, null, new Date(now - HOUR)));                 // 6 no on time, already off
        // Closing the writer commits the documents, so the reader opened next sees all seven.
        writer.close();

        IndexReader reader = IndexReader.open(directory);
        // The bits are computed before the reader is closed, and the BitSet is kept afterwards.
        BitSet passing = new TimeStateFilter(new Date(now)).bits(reader);
        reader.close();

        // get(0, 7) trims the set to the seven document numbers; 2 is not yet on, and 3 and 6 are
        // already off.
        assertEquals("{0, 1, 4, 5}", passing.get(0, 7).toString());
    }

    private static Document document(boolean controlled, Date onTime, Date offTime)
    {
        Document document = new Document();
        if (controlled) {
            // Uncontrolled documents lack this field entirely rather than carrying "false".
            document.add(new Field(TimeStateFilter.TIMESTATE, "true", Field.Store.NO, Field.Index.UN_TOKENIZED));
        }
        // Both defined flags are written as "true" or "false" for every document, controlled or
        // not.
        document.add(new Field(TimeStateFilter.ON_TIME_DEFINED, String.valueOf(onTime != null), Field.Store.NO, Field.Index.UN_TOKENIZED));
        document.add(new Field(TimeStateFilter.OFF_TIME_DEFINED, String.valueOf(offTime != null), Field.Store.NO, Field.Index.UN_TOKENIZED));
        if (onTime != null) {
            // DateField.dateToString encodes the date as a string that sorts in time order, so
            // times can be compared by term order.
            document.add(new Field(TimeStateFilter.ON_TIME, DateField.dateToString(onTime), Field.Store.NO, Field.Index.UN_TOKENIZED));
        }
        if (offTime != null) {
            document.add(new Field(TimeStateFilter.OFF_TIME, DateField.dateToString(offTime), Field.Store.NO, Field.Index.UN_TOKENIZED));
        }
        return document;
    }
}
