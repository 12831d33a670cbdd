/*
 * Builds StatisticsChart objects holding either pie charts or time-based bar and line charts, and
 * fills their datasets from statistics results. Pie charts read one row of a
 * DefaultCategoryDataset. Timed charts use an XYPlot whose date-axis tick unit and time-period
 * class follow the TimeResolution code, and addData copies each result into a TimeSeries as a
 * RegularTimePeriod. A timed chart may carry a second, comparison dataset at index 1 that shares
 * the value axis. The public bar and line methods all go through createTimedChart, which builds
 * the empty chart first and fills it afterwards.
 */
package com.dorvavia.statistics.presentation.jfreechart;

import com.dorvavia.statistics.StatisticsResult;
import com.dorvavia.statistics.StatisticsResultSet;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinDataExtractor;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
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
import org.jfree.chart.plot.Plot;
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
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;
import org.jfree.util.TableOrder;

public class StatisticsChartFactory {

	/**
	 * The pie reads the category dataset through CategoryToPieDataset, so the values that addData
	 * puts in after the chart is built still show up as slices.
	 */
	public static StatisticsChart createPieChart(TimeBinGroup tbg, String title,
					String valueName, String timeName, 
					TimeBinDataExtractor dataSrc, boolean use3D, ResourceBundle localBundle) 
	{
		DefaultCategoryDataset categoryDataSet = new DefaultCategoryDataset();
		StatisticsChart chart = createEmptyPieChart(title, valueName, timeName, use3D, localBundle, categoryDataSet);
		addData(tbg, categoryDataSet, dataSrc);
		
		return chart;
	}

	/**
	 * Same as the group version, but each table row supplies the slice key in column 0 and its
	 * Number in column 1.
	 */
	public static StatisticsChart createPieChart(Object[][] table, String title,
					String valueName, String timeName, 
					TimeBinDataExtractor dataSrc, boolean use3D, ResourceBundle localBundle) 
	{
		DefaultCategoryDataset categoryDataSet = new DefaultCategoryDataset();
		StatisticsChart chart = createEmptyPieChart(title, valueName, timeName, use3D, localBundle, categoryDataSet);
		addData(table, categoryDataSet, dataSrc);
		
		return chart;
	}

	public static StatisticsChart createEmptyPieChart(String title, String valueName, 
					String timeName, boolean use3D, ResourceBundle localBundle, 
					DefaultCategoryDataset categoryDataSet) 
	{
		// Labels follow {0} ({2}), the slice key followed by its percentage, and slices narrower
		// than 3 degrees, under about 0.83% of the total, are not drawn.
		Object o;
		// Both plot kinds read row 0 of the category dataset; addData puts every value under the
		// single row key "", so each column key becomes one slice.
		if (use3D) {
			o = new PiePlot3D(new CategoryToPieDataset(categoryDataSet, TableOrder.BY_ROW, 0));
		} else {
			o = new PiePlot(new CategoryToPieDataset(categoryDataSet, TableOrder.BY_ROW, 0));
		}
		((PiePlot)o).setLabelGenerator(new StandardPieSectionLabelGenerator("{0} ({2})"));
		((PiePlot)o).setLabelBackgroundPaint(null);
		((PiePlot)o).setLabelOutlineStroke(null);
		((PiePlot)o).setLabelShadowPaint(null);
		((PiePlot)o).setMinimumArcAngleToDraw(3.0);

		// The last argument hides the legend; the timed charts use the same grey background.
		JFreeChart jchart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, (Plot)o, false);
		jchart.setBackgroundPaint(new Color(229,229,229));
		StatisticsChart chart = new StatisticsChart(jchart);
		
		return chart;
	}

	/**
	 * Bars are type 0. All four public wrappers pass otherType 2, so a second, shape-marked line
	 * dataset is always set up; it stays empty when no comparison set is given.
	 */
	public static StatisticsChart createBarChart (StatisticsResultSet set, String title, String valueName,
					String timeName, TimeBinDataExtractor dataSrc, ResourceBundle localBundle) 
	{
		return createTimedChart(set, title, valueName, timeName, dataSrc, 0, null, 2, localBundle);
	}

	public static StatisticsChart createBarChartWithCompare (StatisticsResultSet set, String title, String valueName,
					String timeName, TimeBinDataExtractor dataSrc, StatisticsResultSet otherSet, ResourceBundle localBundle) 
	{
		return createTimedChart(set, title, valueName, timeName, dataSrc, 0, otherSet, 2, localBundle);
	}

	/**
	 * filledShapes picks type 2, a line with point shapes, over type 1, a plain line.
	 */
	public static StatisticsChart createLineChart (StatisticsResultSet set, String title, String valueName,
					String timeName, TimeBinDataExtractor dataSrc, boolean filledShapes, ResourceBundle localBundle) 
	{
		return createTimedChart(set, title, valueName, timeName, dataSrc, 
							(filledShapes ? 2 : 1), 
							null, 2, localBundle);
	}

	public static StatisticsChart createLineChartWithCompare (StatisticsResultSet set, String title, String valueName,
					String timeName, TimeBinDataExtractor dataSrc, boolean filledShapes, StatisticsResultSet otherSet,
					ResourceBundle localBundle) 
	{
		return createTimedChart(set, title, valueName, timeName, dataSrc, 
							(filledShapes ? 2 : 1), 
							otherSet, 2,
							localBundle);
	}

	/**
	 * Range and resolution come from the main set, and -1 as start time leaves the interval alone
	 * to decide the axis range. The comparison set is copied in only when a second series exists
	 * and otherSet is given, and both sets go through the same extractor.
	 */
	protected static StatisticsChart createTimedChart (
					StatisticsResultSet set, String title, String valueName,
					String timeName, TimeBinDataExtractor dataSrc, int timedType, 
					StatisticsResultSet otherSet, int otherType,
					ResourceBundle localBundle) 
	{
		TimeInterval interval = set.getSelection();
		TimeResolution timeRes = set.getResultResolution();
		
		StatisticsChart chart = createTimedChart(interval, -1, timeRes, title, valueName, timeName, 
						timedType, otherType, localBundle);
		
		addData(set, chart.timeSeries, dataSrc);
		if (otherType >= 0 && otherSet != null) {
			addData(otherSet, chart.otherTimeSeries, dataSrc);
		}

		return chart;
	}
	
	
	/**
	 * timedType 0 draws bars, 1 a line and 2 a line with shapes. An otherType of 0 or more adds a
	 * comparison line, with shapes when it is 2. Without an interval, a positive startTime gives
	 * only a start selection and the date axis ranges itself automatically.
	 */
	public static StatisticsChart createTimedChart (
					TimeInterval interval, long startTime, TimeResolution timeRes, String title, String valueName,
					String timeName, int timedType, int otherType,
					ResourceBundle localBundle) 
	{
		TimeSelection from, to;
		from = to = null;
		
		if (interval != null) {
			from = interval.getFrom();
			to = interval.getTo();
		} else if (startTime > 0) {
			from = timeRes.createSelection(startTime);
		}

		// The series' period class is taken from a period built at the start of the range. Every
		// period added later comes from getRegularTimePeriod at that same resolution; for code 8
		// the class is Day.
		RegularTimePeriod period = getRegularTimePeriod(new TimeSelection(timeRes, from.getStartTime()));
		
		// A null valueName names the series "Count", while the value axis below keeps the null
		// label.
		TimeSeries timeSeries = new TimeSeries(valueName == null ? "Count" : valueName, period.getClass());
		TimeSeriesCollection timeSeriesDataSet = new TimeSeriesCollection();
		timeSeriesDataSet.addSeries(timeSeries);
		
		if (timeName == null) {
			// Without a time name, the axis is labelled with the resolution's localized name from
			// the bundle.
			timeName = timeRes.getLocalResolutionName(localBundle);
		}
		
		DateAxis timeAxis = new DateAxis(timeName);
		DateTickUnit tickUnit = getTickUnit(timeRes);
		timeAxis.setTickUnit(tickUnit);
		timeAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
		if (to != null) {
			// The lower bound sits one millisecond before the first period's start, so that
			// instant falls inside the range; the upper bound is the last time of the to
			// selection.
			timeAxis.setRange(new Date(from.getStartTimeAsDate().getTime()-1), to.getLastTimeAsDate());
		} else {
			timeAxis.setAutoRange(true);
		}
		
		NumberAxis valueAxis = new NumberAxis(valueName);
		valueAxis.setAutoRange(true);
		
		Object o = null;
		if (timedType == 0) {
			// The 0.2 margin narrows each bar by a fifth of its width.
			o = new XYBarRenderer(0.2);
			((XYItemRenderer)o).setSeriesPaint(0, new Color(149,178,226)); 
		} else if (timedType == 1 || timedType == 2) {
			o = new StandardXYItemRenderer();
			if (timedType == 2) {
				((StandardXYItemRenderer)o).setBaseShapesVisible(true); 
			}
		}

		XYPlot plot = new XYPlot(timeSeriesDataSet, timeAxis, valueAxis, (XYItemRenderer)o);

		SimpleDateFormat dateFormat = timeRes.getDateFormat();
		// Tooltips show x through the resolution's date format and y rounded to a whole number, so
		// 12.6 appears as 13.
		NumberFormat numberFormat = new DecimalFormat("0");
		WorkingXYToolTipGenerator tipgen = new WorkingXYToolTipGenerator(dateFormat, numberFormat, null, null);
		((XYItemRenderer)o).setToolTipGenerator(tipgen);

		// A negative otherType means no second series is added
		TimeSeries otherTimeSeries = null;
		if (otherType >= 0)
		{
			// The comparison dataset gets index 1 and its own renderer but is mapped onto range
			// axis 0, so both series share one value scale.
			StandardXYItemRenderer otherRenderer = new StandardXYItemRenderer();
			plot.setRenderer(1, otherRenderer);
			otherTimeSeries = new TimeSeries(valueName == null ? "Count" : valueName, period.getClass());
			TimeSeriesCollection otherDataSet = new TimeSeriesCollection();
			otherDataSet.addSeries(otherTimeSeries);
			plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);
			plot.setDataset(1, otherDataSet);
			plot.mapDatasetToRangeAxis(1, 0);
			if (otherType == 2) {
				otherRenderer.setBaseShapesVisible(true);
			}
			// One tooltip generator serves both renderers.
			otherRenderer.setToolTipGenerator(tipgen);
		}
		
		JFreeChart jchart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		jchart.setBackgroundPaint(new Color(229,229,229));
		StatisticsChart chart = new StatisticsChart(jchart);
		// The series are handed to the chart so that addData can fill them after the chart exists.
		chart.timeSeries = timeSeries;
		chart.otherTimeSeries = otherTimeSeries;
		
		return chart;
	}
	
	/**
	 * Each non-null result becomes a period at its own resolution, added with its number. A given
	 * extractor takes precedence; otherwise a bin that is itself an extractor reads itself, and
	 * results that yield null are skipped. TimeSeries.add throws when two results fall into the
	 * same period.
	 */
	public static void addData (StatisticsResultSet set, TimeSeries timeSeries, TimeBinDataExtractor dataSrc) 
	{
		for (int i = 0; i < set.getResultCount(); i++) {
			StatisticsResult res = set.getResult(i);
			
			if (res != null) {
				TimeSelection s = res.getTimeSelection();
				TimeBin bin = res.getTimeBin();

				Number n = null;
				if (dataSrc != null) {
					n = dataSrc.extractData(bin);
				} else if (bin instanceof TimeBinDataExtractor) {
					n = ((TimeBinDataExtractor)bin).extractData(bin);				
				}
			
				if (n != null) {
					timeSeries.add(getRegularTimePeriod(s), n);
				}
				
			}
		}
	}	

	public static void addData (TimeBinGroup tbg, DefaultCategoryDataset categoryDataSet, 
					TimeBinDataExtractor dataSrc) 
	{
		// Each key of the group becomes one column under the row key "" that the pie reads,
		// labelled through toString.
		for (Iterator i = tbg.getKeySet().iterator(); i.hasNext();) {
			Object key = i.next();
			TimeBin bin = tbg.getTimeBin(key);

			Number n = null;
			if (dataSrc != null) {
				n = dataSrc.extractData(bin);
			} else if (bin instanceof TimeBinDataExtractor) {
				n = ((TimeBinDataExtractor)bin).extractData(bin);				
			}
			
			if (n != null) {
				categoryDataSet.addValue(n, "", key.toString());
			}
		}
	}	

	/**
	 * Each row must give a key at index 0, labelled through toString, and a Number at index 1,
	 * which becomes one slice.
	 */
	public static void addData (Object[][] table, DefaultCategoryDataset categoryDataSet, 
					TimeBinDataExtractor extractor) 
	{
		for (int i = 0; i < table.length; i++) {
			Object key = table[i][0];
			Number value = (Number)table[i][1];
			categoryDataSet.addValue(value, "", key.toString());
		}
	}	
	
	/**
	 * Builds a timed chart from vectors of {TimeSelection, Number} pairs instead of result sets,
	 * so both from and to are required and the axis range is always fixed. A null valueName0 falls
	 * back to the localized resolution name, which then labels the value axis and the first
	 * series. A lineType1 below 0 leaves out the second series, whose name is used exactly as
	 * given.
	 */
	protected static StatisticsChart createTimedChartFromVector (TimeSelection from, TimeSelection to, TimeResolution resultRes, 
					String title, String timeName, String valueName0, int lineType0, Vector nameValues0, String valueName1, int lineType1, 
					Vector nameValues1, ResourceBundle localBundle)
	{
		RegularTimePeriod period = getRegularTimePeriod(new TimeSelection(resultRes, from.getStartTime()));
		
	
		if (valueName0 == null) {
			valueName0 = resultRes.getLocalResolutionName(localBundle);
		}
		
		DateAxis timeAxis = new DateAxis(timeName);
		DateTickUnit tickUnit = getTickUnit(resultRes);
		timeAxis.setTickUnit(tickUnit);
		timeAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
		timeAxis.setRange(new Date(from.getStartTimeAsDate().getTime()-1), to.getLastTimeAsDate());
		
		NumberAxis valueAxis = new NumberAxis(valueName0);
		valueAxis.setAutoRange(true);

		XYItemRenderer valueRenderer0 = null;
		if (lineType0 == 0) {
			valueRenderer0 = new XYBarRenderer(0.2);
			valueRenderer0.setSeriesPaint(0, new Color(149,178,226)); 
		} else if (lineType0 == 1 || lineType0 == 2) {
			valueRenderer0 = new StandardXYItemRenderer();
			if (lineType0 == 2) {
				((StandardXYItemRenderer)valueRenderer0).setBaseShapesVisible(true); 
			}
		}
		
		// The first series is filled before the plot is built; its period class again follows the
		// resolution at the from selection.
		TimeSeries timeSeries0 = new TimeSeries(valueName0, period.getClass());
		TimeSeriesCollection timeSeriesDataSet0 = new TimeSeriesCollection();
		timeSeriesDataSet0.addSeries(timeSeries0);
		addData(timeSeries0, nameValues0);
		XYPlot plot = new XYPlot(timeSeriesDataSet0, timeAxis, valueAxis, valueRenderer0);
		SimpleDateFormat dateFormat = resultRes.getDateFormat();
		NumberFormat numberFormat = new DecimalFormat("0");
		WorkingXYToolTipGenerator tipgen = new WorkingXYToolTipGenerator(dateFormat, numberFormat, null, null);
		valueRenderer0.setToolTipGenerator(tipgen);

	
		// The second series mirrors createTimedChart's comparison setup: index 1, its own line
		// renderer and the shared value axis 0.
		if (lineType1 >= 0)
		{
			StandardXYItemRenderer valueRenderer1 = new StandardXYItemRenderer();
			plot.setRenderer(1, valueRenderer1);
			plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);
			TimeSeries timeSeries1 = new TimeSeries(valueName1, period.getClass());
			TimeSeriesCollection timeSeriesDataSet1 = new TimeSeriesCollection();
			timeSeriesDataSet1.addSeries(timeSeries1);
			addData(timeSeries1, nameValues1);
			plot.setDataset(1, timeSeriesDataSet1);
			plot.mapDatasetToRangeAxis(1, 0);
			if (lineType1 == 2) {
				valueRenderer1.setBaseShapesVisible(true);
			}
			valueRenderer1.setToolTipGenerator(tipgen);
		}
		
		JFreeChart jchart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		jchart.setBackgroundPaint(new Color(229,229,229));
		StatisticsChart chart = new StatisticsChart(jchart);

		
		return chart;
	}
	
	/**
	 * Each element must be an Object[] pair of a TimeSelection and a Number; unlike the result-set
	 * version, no entry is filtered out here.
	 */
	protected static void addData (TimeSeries timeSeries, Vector nameValues)
	{
		for (int i = 0; i < nameValues.size(); i++) {
			Object[] pair = (Object[])nameValues.elementAt(i);
			TimeSelection s = (TimeSelection)pair[0];
			Number n = (Number)pair[1];
			timeSeries.add(getRegularTimePeriod(s), n);
		}
	}
	
	/**
	 * Builds the JFreeChart period that contains the selection's start time, at the granularity
	 * its resolution code names. For code 12, a start time anywhere in March gives that Month; any
	 * other code yields null.
	 */
	public static RegularTimePeriod getRegularTimePeriod(TimeSelection sel) {
		int res = sel.getTimeResolution().getResolution();
		Date time = new Date();
		time.setTime(sel.getStartTime());

		// Resolution codes: 2 minute, 6 hour, 8 day, 10 week, 12 month, 16 year
		if (res == 2) {
			return new Minute(time);
		} else if (res == 6) {
			return new Hour(time);
		} else if (res == 8) {
			return new Day(time);
		} else if (res == 10) {
			return new Week(time);
		} else if (res == 12) {
			return new Month(time);
		} else if (res == 16) {
			return new Year(time);
		}
		return null;
	}
	
	
	/**
	 * Gives one tick per unit of the resolution, except weeks, which get a tick every 7 days
	 * labelled with month and day; unknown codes yield null.
	 */
	public static DateTickUnit getTickUnit (TimeResolution timeRes) {
		int res = timeRes.getResolution();
		
		if (res == 2) {
			return new DateTickUnit(DateTickUnit.MINUTE, 1, new SimpleDateFormat("HH.mm "));
		} else if (res == 6) {
			return new DateTickUnit(DateTickUnit.HOUR, 1, new SimpleDateFormat("HH "));
		} else if (res == 8) {
			return new DateTickUnit(DateTickUnit.DAY, 1, new SimpleDateFormat("dd "));
		} else if (res == 10) {
			return new DateTickUnit(DateTickUnit.DAY, 7, new SimpleDateFormat("MMdd "));
		} else if (res == 12) {
			return new DateTickUnit(DateTickUnit.MONTH, 1, new SimpleDateFormat("MM "));
		} else if (res == 16) {
			return new DateTickUnit(DateTickUnit.YEAR, 1, new SimpleDateFormat("yyyy "));
		}
		return null;
	}
	
	/**
	 * Puts the chart in a 300 by 200 panel with tooltips on. The frame is returned without being
	 * shown, so the caller must make it visible.
	 */
	public static JFrame createWindow(StatisticsChart chart) {
		
		JFrame frame = new JFrame("Chart");
		org.jfree.chart.ChartPanel cl = new org.jfree.chart.ChartPanel(chart.chart);
		cl.setSize(300, 200);
		cl.setDisplayToolTips(true);

		frame.getContentPane().add(cl, BorderLayout.CENTER);
		frame.setSize(300,200);
		return frame;
	}

	
}
