package com.dorvavia.statistics.jfreechart;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.text.Format;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * Implements a generator that returns tool tips (hints) for XYItems in chart series.
 * The xAxisFormat and yAxisFormat are required to contain the format of each value, to be easier to read.
 */
@PublicApi
public class WorkingXYToolTipGenerator
    implements XYToolTipGenerator
{
    /**
     * Both formats must be non-null. The prefixes are optional.
     */
    Format xAxisFormat, yAxisFormat;
    String xPrefix, yPrefix;
    
    public WorkingXYToolTipGenerator(Format xAxisFormat, Format yAxisFormat, String xPrefix, String yPrefix)
    {
        this.xAxisFormat = xAxisFormat;
        this.yAxisFormat = yAxisFormat;
        this.xPrefix = xPrefix;
        this.yPrefix = yPrefix;
    }
    
    public String generateToolTip(XYDataset set, int series, int item)
    {    
        // For time series charts x is epoch milliseconds. DateFormat formats such a Number as a
        // date.
        Number x = new Double(set.getXValue(series, item));
        Number y = new Double(set.getYValue(series, item));
        StringBuffer buf = new StringBuffer();
        if (xPrefix != null)
            buf.append(xPrefix);
        buf.append(xAxisFormat.format(x));
        buf.append(", ");
        if (yPrefix != null)
            buf.append(yPrefix);
        // With the "0" format used by the factory, y prints rounded, e.g. "2005".
        buf.append(yAxisFormat.format(y));
        return buf.toString();
    }
}
