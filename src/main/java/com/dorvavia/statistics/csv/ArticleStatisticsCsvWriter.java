/*
 * Turns a list of per-period page views into CSV text: a header line built from the two configured
 * names, then one line per statistic with its formatted start time and view count, each line
 * ending in CRLF.
 */
package com.dorvavia.statistics.csv;

import com.dorvavia.common.lang.ThreadLocalDateFormat;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Writes article statistics as CSV: a header line, then one "date,views" line per period.
 */
public class ArticleStatisticsCsvWriter {
    private final String dateHeader;
    private final String valueHeader;
    private final ThreadLocalDateFormat dateFormat;

    public ArticleStatisticsCsvWriter(String dateHeader, String valueHeader, ThreadLocalDateFormat dateFormat) {
        this.dateHeader = dateHeader;
        this.valueHeader = valueHeader;
        this.dateFormat = dateFormat;
    }

    public void write(List<ArticleStatistic> statistics, PrintWriter writer) {
        writer.print(dateHeader + "," + valueHeader + "\r\n");
        for (Iterator<ArticleStatistic> i = statistics.iterator(); i.hasNext();) {
            ArticleStatistic s = i.next();
            writer.print(dateFormat.format(s.getTime()) + "," + s.getPageViews() + "\r\n");
        }
        // Flushes so the text reaches the underlying output before write returns; the writer is
        // not closed here.
        writer.flush();
    }
}
