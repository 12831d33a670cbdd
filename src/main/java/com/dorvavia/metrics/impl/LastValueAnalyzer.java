/*
 * Records, for each key taken from a log message, the latest numeric value plus the lowest and
 * highest values seen. These go into three int time bins found through the analyzer context under
 * the key and under key plus ".min" and ".max". The field names for key and value come from
 * configuration. New bins start at Integer.MIN_VALUE, which the message handler reads as no value
 * yet.
 */
package com.dorvavia.metrics.impl;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.TimeBinInt;
import com.dorvavia.statistics.analyzer.CommonAnalyzerBase;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Iterator;

public class LastValueAnalyzer extends CommonAnalyzerBase {

	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("LastValueAnalyzer");
		toString(buf);
		return buf.toString();
	}
	
    protected void toString(StringBuilder buf) {
        buf.append("@");
        buf.append(hashCode());
    }

	private String _fieldKey;
	private String _fieldValue;

	/**
	 * Each field name defaults to the same text as its property name when not configured.
	 */
	protected void configureInternal(AnalyzerConfiguration config) throws IllegalArgumentException {
		_fieldKey = config.getProperty("key", "key");
		_fieldValue = config.getProperty("value", "value");
	}
	
	/**
	 * Accepts Long, Integer, or anything whose string form parses as a long. Long.MIN_VALUE
	 * signals that no number could be read, so that exact value is never recorded.
	 */
	private long getLong(Object fieldValue) {
		if(fieldValue instanceof Long)
			return (Long)fieldValue;
		if(fieldValue instanceof Integer)
			return (Integer)fieldValue;
		try {
			return Long.parseLong(String.valueOf(fieldValue));
		}
		catch(Exception e) {
			return Long.MIN_VALUE;
		}
	}
	
	public void message(LogMsg msg, TimeSelection timeSelection,
			ServerAnalyzerContext context) {
		try {
			String key = (String)msg.getField(_fieldKey);
			Object value = msg.getField(_fieldValue);
			long v = getLong(value);
			if(v==Long.MIN_VALUE)
				return; // no numeric value, nothing to record
			// The cast keeps only the low 32 bits, so values outside the int range wrap, e.g.
			// 2147483648 becomes -2147483648.
			int i = (int)v;
			TimeBinInt tb = (TimeBinInt)context.findTimeBin(timeSelection, key, "com.dorvavia.statistics.TimeBinInt");
			TimeBinInt tbMin = (TimeBinInt)context.findTimeBin(timeSelection, key+".min", "com.dorvavia.statistics.TimeBinInt");
			TimeBinInt tbMax = (TimeBinInt)context.findTimeBin(timeSelection, key+".max", "com.dorvavia.statistics.TimeBinInt");
			tb.set(i);
			// A bin still holding the Integer.MIN_VALUE start marker is always overwritten by the
			// first value.
			if(tbMin.get()==Integer.MIN_VALUE || i<tbMin.get())
				tbMin.set(i); // log min value
			if(tbMax.get()==Integer.MIN_VALUE || i>tbMax.get())
				tbMax.set(i); // log max value
		}
		catch(Exception e) {
			// Any failure, such as a missing field or a non-String key, is printed and the message
			// is skipped without rethrowing.
			e.printStackTrace();
		}
	}

	public TimeBin createTimeBin(TimeSelection timeSelection, Object data, Object key) {
		TimeBinInt bin = new TimeBinInt();
		bin.set(Integer.MIN_VALUE);
		return bin;
	}
	
	public void setupNewTimeBinGroup(TimeBinGroup current, TimeBinGroup next, ServerAnalyzerContext context) {
		super.setupNewTimeBinGroup(current, next, context); 
	}
	
	public void summarize(Iterator sourceTimeSelections, TimeBinGroup previousTarget, TimeBinGroup nextTarget, ServerAnalyzerContext context) {
		super.summarize(sourceTimeSelections, previousTarget, nextTarget, context); 
	}
}
