/*
 * Turns a statistics result set into a two-column table of start date and extracted value, one row
 * per result that starts no later than the selection's end. Each row's value comes from applying
 * the given TimeBinDataExtractor to that result's time bin. Entry and exit are logged even when an
 * exception is thrown.
 */
package com.dorvavia.statistics.presentation.html;

import com.dorvavia.statistics.StatisticsResult;
import com.dorvavia.statistics.StatisticsResultSet;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinDataExtractor;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableBuilder {
    protected static final String CLASS = TableBuilder.class.getName();
    
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    public Object[][] buildTable(StatisticsResultSet data, TimeBinDataExtractor extractor) {
        // Stays null if anything throws, so the exit log then records null.
        Object[][] result = null;
        logger.entering(CLASS, "buildTable", new Object[] { data, extractor });
        try {
            int numRows = data.getResultCount();
            logger.logp(Level.FINEST, CLASS, "buildTable", "Number of rows", new Object[] { new Integer(numRows) });
            List table = new LinkedList();
            // A result is dropped only when its start time is strictly after this end: with end
            // 1000, a start of 1000 is kept and a start of 1001 is skipped.
            long end = data.getSelection().getEndTime();
            for (int rowNum = 0; rowNum < numRows; rowNum++) {
                StatisticsResult res = data.getResult(rowNum);
                if (res.getTimeSelection().getStartTime() > end) {
                    // remove results beyond the end of the interval
                    continue;
                }
                logger.logp(Level.FINEST, CLASS, "buildTable", "Result for row", new Object[] { new Integer(rowNum), res });
                // extract row information
                Object row[] = new Object[2];
                // date
                row[0] = new Date(res.getTimeSelection().getStartTime());
                TimeBin bin = res.getTimeBin();
                // and the TimeBin
                Number value = extractor.extractData(bin);
                row[1] = value;
                // A null value becomes an empty string, so no cell in the table is ever null.
                if (value == null) {
                    // In case of no data, use empty string instead
                    row[1] = "";
                }
                logger.logp(Level.FINER, CLASS, "buildTable", "value", new Object[] { row, value, 
                        bin });
                // add to table
                table.add(row);
            }
            // The typed zero-length array makes toArray return an Object[][]; an empty result set
            // gives an array with no rows rather than null.
            result = (Object[][])table.toArray(new Object[0][0]);
        } finally {
            logger.exiting(CLASS, "buildTable", result);
        }
        return result;
    }

}
