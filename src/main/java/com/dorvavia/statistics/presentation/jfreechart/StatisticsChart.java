/*
 * Wraps a JFreeChart, together with the time series the factory fills, and writes it out as a PNG
 * with an optional HTML image map. The overloads without a ChartRenderingInfo route through the
 * seven-argument writeChartAsPNG. That method renders into a ChartRenderingInfo first and then
 * builds the map from the entities gathered during that rendering, so rendering must come before
 * the map. setSeriesColor reaches either the primary renderer or the comparison renderer at index
 * 1.
 */
package com.dorvavia.statistics.presentation.jfreechart;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.ToolTipTagFragmentGenerator;
import org.jfree.chart.imagemap.URLTagFragmentGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.data.time.TimeSeries;

public class StatisticsChart {
	public JFreeChart chart;
	/**
	 * StatisticsChartFactory sets these after construction so that addData can fill them;
	 * otherTimeSeries backs the comparison dataset at index 1 and stays null when no second series
	 * was created.
	 */
	protected TimeSeries timeSeries;
	protected TimeSeries otherTimeSeries;
	
	public StatisticsChart(JFreeChart chart) {
		this.chart = chart;
	}

	/**
	 * Leaves the chart null, so setSeriesColor then does nothing.
	 */
	StatisticsChart() {
		this(null);
	}
	
	public JFreeChart getChart () {
		return chart;
	}

	/**
	 * Series 0 colours the primary renderer and series 1 the renderer at index 1. Each is given
	 * paint for its own series 0, because each dataset the factory builds holds one series. Other
	 * numbers, a non-XY plot, a null chart or a missing renderer change nothing.
	 */
	public void setSeriesColor (int series, Color color)
	{
		if (chart == null) return;
		
		Plot plot = chart.getPlot();
		if (!(plot instanceof XYPlot)) return;

		if (series == 0) {
			AbstractXYItemRenderer renderer = (AbstractXYItemRenderer)((XYPlot)plot).getRenderer();
			if (renderer == null) return;
		
			renderer.setSeriesPaint(0, color);
		} else if (series == 1) {
			AbstractXYItemRenderer renderer = (AbstractXYItemRenderer)((XYPlot)plot).getRenderer(1);
			if (renderer == null) return;
		
			renderer.setSeriesPaint(0, color);
		}
	}
	
	public void writeChartAsPNG (OutputStream out, int width, int height, 
									String mapName, StringBuffer toolTipHTML)
					throws IOException 
	{
		writeChartAsPNG(out, width, height, mapName, toolTipHTML, null, null);
	}	

	public void writeChartAsPNG (OutputStream out, int width, int height, 
				String mapName, StringBuffer toolTipHTML, ToolTipTagFragmentGenerator tipgen, URLTagFragmentGenerator urlgen)
		throws IOException 
	{
		// The entity collection is filled while the PNG is drawn, so the image map below describes
		// the areas of this very rendering.
		ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
		writeChartAsPNG(out, width, height, info);
		// The map text is appended to the caller's buffer only when both a map name and a buffer
		// are given.
		if (mapName != null && toolTipHTML != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			writeChartAsImageMap(pw, mapName, info, tipgen, urlgen);
			pw.flush();
			toolTipHTML.append(sw.getBuffer().toString());
		}
	}

	
	
	public void writeChartAsPNG (OutputStream out, int width, int height) 
		throws IOException 
	{
		// Goes through the seven-argument form with a null map name, so a rendering info is still
		// created but no map is written.
		writeChartAsPNG(out, width, height, null, null, null, null);
	}	

	
	public void writeChartAsPNG (OutputStream out, int width, int height, ChartRenderingInfo info)
		throws IOException
	{
		if (info != null)
			ChartUtilities.writeChartAsPNG(out, chart, width, height, info);
		else
			ChartUtilities.writeChartAsPNG(out, chart, width, height);
	}

	public void writeChartAsImageMap(PrintWriter pw, String name, ChartRenderingInfo info, ToolTipTagFragmentGenerator tipgen, URLTagFragmentGenerator urlgen)
	throws IOException
	{
		// With no generator given, tooltips become ALT attributes through
		// AltTextToolTipTagGenerator; a null urlgen is passed on as it is.
		if (tipgen == null) tipgen = new AltTextToolTipTagGenerator();
		
		ChartUtilities.writeImageMap(pw, name, info, tipgen, urlgen);
	}
	
   
}
