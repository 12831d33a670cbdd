/*
 * Builds tooltip text of the form "x, y" for one XY data item, formatting each value with its own
 * Format and putting an optional prefix before each.
 */
package com.dorvavia.statistics.presentation.jfreechart;

import java.text.Format;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

public class WorkingXYToolTipGenerator implements XYToolTipGenerator {
	
	Format xAxisFormat;
	Format yAxisFormat;
	String xPrefix;
	String yPrefix;
	
	public WorkingXYToolTipGenerator (Format xAxisFormat, Format yAxisFormat, String xPrefix, String yPrefix) {
		this.xAxisFormat = xAxisFormat;
		this.yAxisFormat = yAxisFormat;	
		this.xPrefix = xPrefix;
		this.yPrefix = yPrefix;
	}

	/**
	 * Both values are boxed as Double. A SimpleDateFormat takes the x value as epoch milliseconds,
	 * which is how the factory's date axes store time; null prefixes are simply left out.
	 */
	public String generateToolTip (XYDataset set, int series, int item) {
		Number x = new Double(set.getXValue(series, item));
		Number y = new Double(set.getYValue(series, item));
		
		StringBuffer buf = new StringBuffer();
		if (xPrefix != null) buf.append(xPrefix);
		buf.append(xAxisFormat.format(x));
		buf.append(", ");
		if (yPrefix != null) buf.append(yPrefix);
		buf.append(yAxisFormat.format(y));
		return buf.toString();
	}

}
