/*
 * Wraps a JFreeChart and renders it as PNG, optionally with an HTML image map. The image-map
 * overload renders into a ChartRenderingInfo that collects chart entities, then writes the map
 * from those entities into a caller's buffer. The map uses ALT tooltips unless another generator
 * is given. setSeriesColor recolours the first series of the plot's first or second renderer.
 */
package com.dorvavia.statistics.jfreechart;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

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

/**
 * An abstraction over a JFreeChart chart object, providing a simplified
 * API easier to work with.
 * 
 *
 */
@PublicApi
public class StatisticsChart
{
    /**
     * The wrapped JFreeChart object.
     */
    public JFreeChart chart;

    protected TimeSeries timeSeries;
    
    /** 
     * A currently optional second metric.
     */
    protected TimeSeries otherTimeSeries;
    
    public StatisticsChart(JFreeChart chart)
    {
        this.chart = chart;
    }
    
    /**
     * Leaves the chart null, so setSeriesColor does nothing until the public chart field is
     * assigned.
     */
    StatisticsChart()
    {
        this((JFreeChart)null);
    }

    public JFreeChart getChart()
    {
        return chart;
    }

    public void setSeriesColor(int idx, Color color)
    {
        // Calls on a null chart or a non-XY plot are ignored. Index 0 targets the plot's primary
        // renderer and index 1 its renderer at index 1. Any other index is ignored.
        if (this.chart == null)
            return;

        Plot plot = this.chart.getPlot();
        if (!(plot instanceof XYPlot)) return;
        
        if (idx == 0)
        {
            // The renderer must be an AbstractXYItemRenderer, or this cast throws
            // ClassCastException.
            AbstractXYItemRenderer renderer =
                (AbstractXYItemRenderer)((XYPlot)plot).getRenderer();

            if (renderer == null)
                return;

            // Set the color of series 0.
            renderer.setSeriesPaint(0, color);
        } else if (idx == 1)
        {
            // Each renderer here holds one series, so the second metric is series 0 of renderer 1.
            AbstractXYItemRenderer renderer =
                (AbstractXYItemRenderer)((XYPlot)plot).getRenderer(1);

            if (renderer == null)
                return;

            // Set the color of series 0.
            renderer.setSeriesPaint(0, color);
        }
    }

    public void writeChartAsPNG(OutputStream out,
                                int width,
                                int height,
                                String mapName,
                                StringBuffer toolTipHTML) throws IOException
    {
	writeChartAsPNG(out, width, height,
			mapName, toolTipHTML,
			null, null);
    }

    public void writeChartAsPNG(OutputStream out,
                                int width,
                                int height,
                                String mapName,
                                StringBuffer toolTipHTML,
                                ToolTipTagFragmentGenerator tipgen,
                                URLTagFragmentGenerator urlgen)
	    throws IOException
    {
        // The entity collection records chart areas during rendering; the image map is built from
        // them afterwards.
        ChartRenderingInfo info =
            new ChartRenderingInfo(new StandardEntityCollection());
        
        // The PNG must be written first, because writing it is what fills info with the entities
        // the map needs.
        writeChartAsPNG(out, width, height, info);
        
        // The map is written only when both a map name and a buffer are given. Otherwise the
        // collected entities are discarded.
        if (mapName != null && toolTipHTML != null)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            writeChartAsImageMap(pw, mapName, info, tipgen, urlgen);
            // The writer is flushed so that everything it buffered reaches the StringWriter before
            // the text is appended.
            pw.flush();
            toolTipHTML.append(sw.getBuffer().toString());
        }
    }


    public void writeChartAsPNG(OutputStream out,
                                int width,
                                int height) throws IOException
    {
        // Takes the image-map route with no map name, so only the PNG is produced.
        writeChartAsPNG(out, width, height, null, null,
                        null, null);
    }

    public void writeChartAsPNG(OutputStream out,
                                int width,
                                int height,
                                ChartRenderingInfo info) throws IOException
    {
        // Only the overload taking info records entities. A null info selects plain rendering.
        if (info != null)
        {
            ChartUtilities.writeChartAsPNG(out, this.chart, width, height, info);
        } else
        {
            ChartUtilities.writeChartAsPNG(out, this.chart, width, height);
        }

    }

    public void writeChartAsImageMap(PrintWriter pw,
                                     String name,
                                     ChartRenderingInfo info,
                                     ToolTipTagFragmentGenerator tipgen,
                                     URLTagFragmentGenerator urlgen)
        throws IOException
    {
        ToolTipTagFragmentGenerator itipgen = tipgen;
        
        // A null tooltip generator falls back to ALT-attribute tooltips. The URL generator is
        // passed on unchanged, even when null.
        if (itipgen == null)
            itipgen = new AltTextToolTipTagGenerator();
        
        ChartUtilities.writeImageMap(pw, name, info, itipgen, urlgen);
          
    }

}
