package com.dorvavia.statistics;

import com.dorvavia.statistics.time.TimeSelection;

import java.io.Serializable;

/**
 * Knows the report types of an analyzer and how to read numbers from its time bins.
 */
public interface Presenter extends Serializable {

    /** Called once after creation with the analyzer's context. */
    public void init(AnalyzerContext context);

    public AnalyzerContext getAnalyzerContext();

    public String[] getReportTypes();

    /** The report keys of a type available for a selection. */
    public String[] getReports(String type, TimeSelection selection);

    /** The reports that are direct children of report. */
    public String[] getChildReports(String type, String report, TimeSelection selection);

    public TimeBinDataExtractor getTimeBinDataExtractor(String reportType);
}
