package com.dorvavia.statistics;

/**
 * Extracts one number from a time bin, for charts and tables.
 */
public interface TimeBinDataExtractor {
    public Number extractData(TimeBin bin);
}
