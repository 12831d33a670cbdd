/*
 * Builds JFreeChart pie charts and time-axis bar or line charts wrapped in StatisticsChart, and
 * fills them from statistics results. Pie charts put every value into a single category row keyed
 * by the empty string, which CategoryToPieDataset reads as row 0. Time charts are built empty
 * first, with a main TimeSeries and an optional overlay series stored on the returned chart, and
 * are then filled by addData. addData turns each result's TimeSelection into a JFreeChart period
 * through getRegularTimePeriod. Resolution codes select both that period class and the axis tick
 * unit, so the two mapping methods must accept the same set of codes.
 */
package com.dorvavia.statistics.jfreechart;

import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JFrame;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DefaultXYItemRenderer;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.category.CategoryToPieDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;
import org.jfree.util.TableOrder;

/** 
 * Factory for Statistics (JFree Chart) Charts.
 */
@PublicApi
public class StatisticsChartFactory
{
    /**
     * Returns a Pie Chart from a thin time bin group.
     */
    public static StatisticsChart createPieChart(
            ThinTimeBinGroup tbg, String title, String valueName, String timeName, 
            ThinTimeBinDataExtractor dataSrc, boolean use3D, ResourceBundle localBundle)
    {
        // TODO: in case of using extractor to get hold of values, make sure number is positive
        DefaultCategoryDataset categoryDataSet = new DefaultCategoryDataset();
        // The chart is built before any data is added; the pie dataset wraps categoryDataSet, so
        // values added afterwards still reach the plot.
        StatisticsChart chart = createEmptyPieChart(
                title, valueName, timeName, use3D, localBundle, categoryDataSet);
        // Keys for which no number can be extracted are left out of the pie; the rules are in
        // addData.
        addData(tbg, categoryDataSet, dataSrc); 
        return chart;
    }
    
    /**
     * Returns a Pie Chart from a table of key/value rows.
     */
    public static StatisticsChart createPieChart(
            Object [][] table, String title, String valueName, String timeName, 
            ThinTimeBinDataExtractor dataSrc, boolean use3D, ResourceBundle localBundle)
    {
        // TODO: in case of using extractor to get hold of values, make sure number is positive
        DefaultCategoryDataset categoryDataSet = new DefaultCategoryDataset();
        StatisticsChart chart = createEmptyPieChart(
                title, valueName, timeName, use3D, localBundle, categoryDataSet);
        // Each table row supplies its key in column 0 and its Number in column 1.
        addData(table, categoryDataSet, dataSrc); 
        return chart;
    }
    
    /**
     * Builds a pie chart over a dataset the caller supplies, so values can be added later with one
     * of the addData overloads.
     */
    public static StatisticsChart createEmptyPieChart(
            String title, String valueName, String timeName, boolean use3D,
            ResourceBundle localBundle, DefaultCategoryDataset categoryDataSet)
    {
        PiePlot plot;
        // Both variants read row 0 of the category dataset, which is the row the addData overloads
        // fill under the key "".
        if (use3D)
            plot = new PiePlot3D(new CategoryToPieDataset(categoryDataSet,
                    TableOrder.BY_ROW, 0));
        else
            plot = new PiePlot(new CategoryToPieDataset(categoryDataSet,
                    TableOrder.BY_ROW, 0));
        // Labels show the section key followed by its percentage; for example, a key Mon holding a
        // quarter of the total reads "Mon (25%)".
        plot.setLabelGenerator(new StandardPieSectionLabelGenerator(
                "{0} ({2})"));
        // Clearing the background, outline and shadow leaves each label as plain text.
        plot.setLabelBackgroundPaint(null);
        plot.setLabelOutlineStroke(null);
        plot.setLabelShadowPaint(null);
        plot.setMinimumArcAngleToDraw(3.0);    // stop vanishing pie slices
        
        JFreeChart jchart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, 
                plot, false);
        // This is the same light grey background as the time charts, so pie and time charts look
        // alike.
        jchart.setBackgroundPaint(new Color(229, 229, 229));
        StatisticsChart chart = new StatisticsChart(jchart);
        return chart;
    }
    
    /**
     * Returns a Bar Chart from a statistics result set.
     */
    public static StatisticsChart createBarChart(
            ThinStatisticsResultSet set, String title, String valueName, 
            String timeName, 
            ThinTimeBinDataExtractor dataSrc, ResourceBundle localBundle)
    {
        // Type 0 draws the main series as bars; otherType 2 still creates an overlay series, which
        // stays empty because otherSet is null.
        return createTimedChart(set, title, valueName, timeName, dataSrc, 0, null, 2, localBundle);
    }
    
    /**
     * Returns a Bar Chart from a statistics result set.
     */
    public static StatisticsChart createBarChartWithCompare(
            ThinStatisticsResultSet set, String title, String valueName, 
            String timeName, 
            ThinTimeBinDataExtractor dataSrc, ThinStatisticsResultSet otherSet, ResourceBundle localBundle)
    {
        // The compare set is drawn as a line overlay that shares the main series' value axis.
        return createTimedChart(set, title, valueName, timeName, dataSrc, 0, otherSet, 2, localBundle);
    }
    
    /**
     * Returns a Line Chart from a statistics result set.
     */
    public static StatisticsChart createLineChart(
            ThinStatisticsResultSet set, String title, String valueName, 
            String timeName, 
            ThinTimeBinDataExtractor dataSrc, boolean filledShapes, ResourceBundle localBundle)
    {
        // When filledShapes is true, type 2 is chosen, which hides the line's shapes; when it is
        // false, type 1 keeps them.
        return createTimedChart(set, title, valueName, timeName, dataSrc, 
                filledShapes ? 2 : 1, 
                null, 2, localBundle);
    }
    
    /**
     * Returns a Line Chart from a statistics result set.
     */
    public static StatisticsChart createLineChartWithCompare(
            ThinStatisticsResultSet set, String title, String valueName, 
            String timeName, 
            ThinTimeBinDataExtractor dataSrc, boolean filledShapes, 
            ThinStatisticsResultSet otherSet, ResourceBundle localBundle)
    {
        return createTimedChart(set, title, valueName, timeName, dataSrc, 
                filledShapes ? 2 : 1, 
                otherSet, 2, localBundle);
    }
    
    /**
     * Create a chart over time.
     * @param set The statistics result set to construct the main chart from.
     * @param dataSrc An analyzer of the bins of the set's statistics results.
     * @param timedType The type of chart line the main result set is drawn as. 0 = bars, 1 = line, 2 = line without shapes
     * @param otherSet If not null, this alternative statistics result set is drawn as a line overlayed
     * on the main chart, against the same time axis.
     * @param otherType The type of the overlayed line; a negative value means no overlay.
     */
    protected static StatisticsChart createTimedChart(
            ThinStatisticsResultSet set, String title, 
            String valueName, String timeName, 
            ThinTimeBinDataExtractor dataSrc, 
            int timedType, 
            ThinStatisticsResultSet otherSet, int otherType, ResourceBundle localBundle)
    {
        // The set's own interval fixes the axis range, and its resolution picks the period class
        // and the tick unit.
        TimeInterval interval = set.getSelection();
        TimeResolution timeRes = 
            set.getResultResolution();
        // Passing -1 as startTime makes the builder take its range from the interval.
        StatisticsChart chart = createTimedChart(interval, -1, timeRes, title, valueName, timeName, timedType, otherType, localBundle);
        addData(set, chart.timeSeries, dataSrc);
        // The overlay is filled only when an overlay type was requested and a second set exists;
        // otherwise chart.otherTimeSeries stays null or empty.
        if ((otherType >= 0) && (otherSet != null))
            addData(otherSet, chart.otherTimeSeries, dataSrc);
        
        return chart;
    }
    
    
    public static StatisticsChart createTimedChart(TimeInterval interval, long startTime, 
            TimeResolution timeRes, String title, String valueName, String timeName, 
            int timedType, int otherType, ResourceBundle localBundle)
    {
        TimeSelection from = null, to = null;
        // With an interval, the axis runs from its start to its end; without one but with a
        // positive startTime, only a start is known and the axis auto-ranges.
        if (interval != null)
        {
            from = interval.getFrom();
            to = interval.getTo();
        }
        else if (startTime > 0)
            from = timeRes.createSelection(startTime);
        // This period is built only for its class; every point added later must use the same
        // period class, which TimeSeries checks on add.
        RegularTimePeriod period = getRegularTimePeriod(new TimeSelection(timeRes, from.getStartTime()));
        // "Count" is the default series name when valueName is null.
        TimeSeries timeSeries = new TimeSeries(valueName == null ? "Count" : valueName, period.getClass());
        TimeSeriesCollection timeSeriesDataSet = new TimeSeriesCollection();
        timeSeriesDataSet.addSeries(timeSeries);
        DateAxis timeAxis = new DateAxis(timeName);
        DateTickUnit tickUnit = getTickUnit(timeRes);
        timeAxis.setTickUnit(tickUnit);
        timeAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
        if (to != null)
            timeAxis.setRange(new Date(from.getStartTimeAsDate().getTime() - 1), to.getLastTimeAsDate());
        else
            timeAxis.setAutoRange(true);
        
        // The axis keeps valueName but shows no label, and auto-range fits the value scale to the
        // data.
        NumberAxis valueAxis = new NumberAxis(valueName);
        valueAxis.setLabel(null);
        valueAxis.setAutoRange(true);
        
        XYItemRenderer renderer = null;
        if (timedType == 0)
        {
            // The 0.2 margin trims each bar by 20% of its width, which leaves gaps between
            // adjacent periods.
            renderer = new XYBarRenderer(0.2);
            renderer.setSeriesPaint(0, new Color(149, 178, 226));
        }
        else if ((timedType == 1) || (timedType == 2))
        {
            renderer = new DefaultXYItemRenderer();
            // Type 1 keeps a shape marker at each point; type 2 hides the markers and draws only
            // the line.
            if (timedType >= 2)
                ((DefaultXYItemRenderer) renderer).setBaseShapesVisible(false);
        }
        
        XYPlot plot = new XYPlot(timeSeriesDataSet, timeAxis, valueAxis, renderer);
        
        SimpleDateFormat dateFormat = timeRes.getDateFormat();
        // Tooltips format x with the resolution's date format and round y to a whole number; for
        // example, 12.6 shows as 13.
        NumberFormat numberFormat = new DecimalFormat("0");
        WorkingXYToolTipGenerator tipgen = new WorkingXYToolTipGenerator(dateFormat, numberFormat, null, null);
        renderer.setToolTipGenerator(tipgen);

        TimeSeries otherTimeSeries = null;
        // A non-negative otherType adds a second dataset at index 1 with its own renderer, even
        // when no data will be added to it.
        if (otherType >= 0)
        {   
            StandardXYItemRenderer otherRenderer = new StandardXYItemRenderer();
            plot.setRenderer(1, otherRenderer);
            // The overlay uses the main series' period class. Its name is valueName, with the
            // same "Count" default as the main series.
            otherTimeSeries = new TimeSeries(valueName == null ? "Count" : valueName, period.getClass());
            TimeSeriesCollection otherDataSet = new TimeSeriesCollection();
            otherDataSet.addSeries(otherTimeSeries);
            plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);
            plot.setDataset(1, otherDataSet);
            plot.mapDatasetToRangeAxis(1, 0);    // Use range axis[0] for dataset[1]
            
            // Only type 2 hides the overlay's shapes; any other non-negative type keeps them.
            if (otherType == 2)
                otherRenderer.setBaseShapesVisible(false);
            // The overlay shares the main tooltip generator, so both series show the same date and
            // number formats.
            otherRenderer.setToolTipGenerator(tipgen);
        }
        
        JFreeChart jchart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, 
                plot, false);    
        jchart.setBackgroundPaint(new Color(229, 229, 229));
        StatisticsChart chart = new StatisticsChart(jchart);
        // Callers fill the chart through these two fields; otherTimeSeries is null when no overlay
        // was requested.
        chart.timeSeries = timeSeries;
        chart.otherTimeSeries = otherTimeSeries;
        return chart;
    }
    
    /**
     * Adds one point per result in index order. The number comes from dataSrc when it is given,
     * otherwise from the bin itself if the bin implements the extractor interface. Results that
     * are null or yield a null number are skipped.
     */
    public static void addData(ThinStatisticsResultSet set, TimeSeries timeSeries, ThinTimeBinDataExtractor dataSrc)
    {
        for (int i = 0; i < set.getResultCount(); i++)
        {
            ThinStatisticsResult res = set.getResult(i);
            if (res != null)
            {
                TimeSelection s = res.getTimeSelection();
                ThinTimeBin bin = res.getTimeBin();
                Number n = null;
                if (dataSrc != null)
                    n = dataSrc.extractData(bin);
                else if (bin instanceof ThinTimeBinDataExtractor)
                    n = ((ThinTimeBinDataExtractor) bin).extractData(bin);
                // Each point is keyed by the result's own selection converted to a period; two
                // results that map to the same period make TimeSeries.add throw a SeriesException.
                if (n != null)
                    timeSeries.add(getRegularTimePeriod(s), n);
            }
        }
    }
    
    /**
     * Adds one pie value per key in the group's enumeration order, using the same extractor
     * precedence as the result-set overload. Keys are cast to String for the lookup, and every
     * value goes into row "", the row the pie reads.
     */
    public static void addData(ThinTimeBinGroup tbg, DefaultCategoryDataset categoryDataSet, 
            ThinTimeBinDataExtractor dataSrc)
    {
        for (Enumeration keys = tbg.enumerateKeys(); keys.hasMoreElements();)
        {
            Object key = keys.nextElement();
            ThinTimeBin bin = tbg.getThinTimeBin((String) key);
            Number n = null;
            if (dataSrc != null)
                n = dataSrc.extractData(bin);
            else if (bin instanceof ThinTimeBinDataExtractor)
                n = ((ThinTimeBinDataExtractor) bin).extractData(bin);
            // addValue replaces any existing value under the same column key, so two keys with
            // equal toString text leave only the later value.
            if (n != null)
                categoryDataSet.addValue(n, "", key.toString());
        }
    }
    
    /**
     * Column 1 of each row must hold a Number, or the cast throws ClassCastException; values are
     * added as given, including null.
     */
    public static void addData(Object [][] table, DefaultCategoryDataset categoryDataSet, 
            ThinTimeBinDataExtractor extractor)
    {
        for (int i = 0; i < table.length; i++)
        {
            Object key = table[i][0];
            Number value = (Number) table[i][1];
            categoryDataSet.addValue(value, "", key.toString());
        }
    }
    
    /** 
     * Create a chart over time, with a main (and optional an alternative) data series given in the nameValue vectors.
     */
    protected static StatisticsChart createTimedChartFromVector(
            TimeSelection from, TimeSelection to, 
            TimeResolution resultRes, String title, 
            String timeName, String valueName0, int lineType0, Vector nameValues0, 
            String valueName1, int lineType1, Vector nameValues1, ResourceBundle localBundle)
    {
        // The start selection's period fixes the class that both series accept; to must not be
        // null, because the axis range is always set from it.
        RegularTimePeriod period = getRegularTimePeriod(new TimeSelection(resultRes, 
                from.getStartTime()));
        // Without a name, the main series and the value axis take the resolution's localized name
        // from localBundle.
        if (valueName0 == null)
            valueName0 = resultRes.getLocalResolutionName(localBundle);
        DateAxis timeAxis = new DateAxis(timeName);
        DateTickUnit tickUnit = getTickUnit(resultRes);
        timeAxis.setTickUnit(tickUnit);
        timeAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
        timeAxis.setRange(new Date(from.getStartTimeAsDate().getTime() - 1), to.getLastTimeAsDate());

        NumberAxis valueAxis = new NumberAxis(valueName0);
        valueAxis.setAutoRange(true);

        XYItemRenderer valueRenderer0 = null;
        // Type 0 gives blue bars, while types 1 and 2 both give a blue line drawn by the standard
        // renderer.
        if (lineType0 == 0)
        {   // Bar Chart
            valueRenderer0 = new XYBarRenderer(0.2);
            valueRenderer0.setSeriesPaint(0, new Color(149, 178, 226));
        }
        else if ((lineType0 == 1) || (lineType0 == 2))
        {    // Line Chart
            valueRenderer0 = new StandardXYItemRenderer();
            valueRenderer0.setSeriesPaint(0, new Color(149, 178, 226));
        }
        TimeSeries timeSeries0 = new TimeSeries(valueName0, period.getClass());
        TimeSeriesCollection timeSeriesDataSet0 = new TimeSeriesCollection();
        timeSeriesDataSet0.addSeries(timeSeries0);
        // Each vector element is an Object[] pair of a TimeSelection and a Number.
        addData(timeSeries0, nameValues0);
        
        XYPlot plot = new XYPlot(timeSeriesDataSet0, timeAxis, valueAxis, valueRenderer0);

        SimpleDateFormat dateFormat = resultRes.getDateFormat();
        NumberFormat numberFormat = new DecimalFormat("0");
        WorkingXYToolTipGenerator tipgen = new WorkingXYToolTipGenerator(dateFormat, numberFormat, null, null);
        valueRenderer0.setToolTipGenerator(tipgen);        

        // Here the overlay is named valueName1 and is filled from nameValues1; lineType1 only
        // decides whether the overlay exists.
        if (lineType1 >= 0)
        {   // Overlay second line chart on top of the first one
            StandardXYItemRenderer valueRenderer1 = new StandardXYItemRenderer();
            plot.setRenderer(1, valueRenderer1);
            plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);
            TimeSeries timeSeries1 = new TimeSeries(valueName1, period.getClass());
            TimeSeriesCollection timeSeriesDataSet1 = new TimeSeriesCollection();
            timeSeriesDataSet1.addSeries(timeSeries1);
            addData(timeSeries1, nameValues1);
            plot.setDataset(1, timeSeriesDataSet1);   
            plot.mapDatasetToRangeAxis(1, 0);    // Use range axis[0] for dataset[1]
            valueRenderer1.setToolTipGenerator(tipgen);
        }
        JFreeChart jchart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, 
                plot, false);    
        jchart.setBackgroundPaint(new Color(229, 229, 229));
        StatisticsChart chart = new StatisticsChart(jchart);
        return chart;
    }
    
    /**
     * Converts each pair's TimeSelection to a period and adds its Number; an element of any other
     * shape fails with ClassCastException or ArrayIndexOutOfBoundsException.
     */
    protected static void addData(TimeSeries timeSeries, Vector nameValues)
    {
        for (int i = 0; i < nameValues.size(); i++)
        {
            Object pair[] = (Object[]) nameValues.elementAt(i);
            TimeSelection s = (TimeSelection) pair[0];
            Number n = (Number) pair[1];
            timeSeries.add(getRegularTimePeriod(s), n);
        }
    }    
    
    /**
     * Maps the resolution code to the JFreeChart period containing the selection's start: 1
     * Second, 2 Minute, 6 Hour, 8 Day, 10 Week, 12 Month, 16 Year; any other code gives null.
     * Periods are computed in the JVM default time zone, so the same instant can fall into
     * different days on machines set to different zones.
     */
    public static RegularTimePeriod getRegularTimePeriod(TimeSelection sel)
    {
        int res = sel.getTimeResolution().getResolution();
        Date time = new Date();
        time.setTime(sel.getStartTime());
        if (res == 1)
            return new Second(time);
        else if (res == 2)
            return new Minute(time);
        else if (res == 6)
            return new Hour(time);
        else if (res == 8)
            return new Day(time);
        else if (res == 10)
            return new Week(time);
        else if (res == 12)
            return new Month(time);
        else if (res == 16)
            return new Year(time);
        else
        {
            return null;    // unsupported resolution
        }
    }
    
    /**
     * Uses the same codes as getRegularTimePeriod, giving one tick every 15 seconds, 15 minutes, 2
     * hours, 1 day, 7 days, 1 month or 1 year. For example, code 6 labels a tick every two hours
     * with the hour alone, such as "14 ".
     */
    public static DateTickUnit getTickUnit(TimeResolution timeRes)
    {
        int res = timeRes.getResolution();
        if (res == 1)
            return new DateTickUnit(DateTickUnit.SECOND, 15, new SimpleDateFormat("ss ")); 
        else if (res == 2)
            return new DateTickUnit(DateTickUnit.MINUTE, 15, new SimpleDateFormat("HH:mm "));
        else if (res == 6)
            return new DateTickUnit(DateTickUnit.HOUR, 2, new SimpleDateFormat("HH "));
        else if (res == 8)
            return new DateTickUnit(DateTickUnit.DAY, 1, new SimpleDateFormat("dd ")); 
        else if (res == 10)
            return new DateTickUnit(DateTickUnit.DAY, 7, new SimpleDateFormat("dd/MM "));
        else if (res == 12)
            return new DateTickUnit(DateTickUnit.MONTH, 1, new SimpleDateFormat("MM "));
        else if (res == 16)
            return new DateTickUnit(DateTickUnit.YEAR, 1, new SimpleDateFormat("yyyy "));
        else
        {
            return null;    // unsupported resolution
        }
    }
    
    /**
     * Wraps the chart in a ChartPanel with tooltips enabled, inside a 300 by 200 frame; the frame
     * is returned without being shown, so the caller must make it visible.
     */
    public static JFrame createWindow(StatisticsChart chart)
    {
        JFrame frame = new JFrame("Chart");
        ChartPanel cl = new ChartPanel(chart.chart);
        cl.setSize(300, 200);
        cl.setDisplayToolTips(true);
        frame.getContentPane().add(cl, BorderLayout.CENTER);
        frame.setSize(300, 200);
        return frame;
    }
}
