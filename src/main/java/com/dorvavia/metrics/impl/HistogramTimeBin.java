/*
 * Accumulates duration statistics for one time bin: call count, total, minimum, maximum with its
 * timestamp, latest value, and a count per histogram bin whose index the caller chooses. Bins are
 * filled by logDuration, merged by add, and read back through getters, named fields, delimited
 * text or a star chart. Bins made by create share the label array by reference. The text and field
 * methods assume one label per histogram bin.
 */
package com.dorvavia.metrics.impl;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBin;

/**
 * A time bin holding duration statistics. The time bin also contains a number of bins in the histogram,
 * that can be used to count the number of entries in a duration histogram.
 */
public class HistogramTimeBin implements TimeBin, ThinTimeBin {

	static final long serialVersionUID = -8865885801155142748L;
	
    private int _numberOfCalls = 0;
    private long _totalTime = 0;
    /**
     * Min and max start at the extremes so the first logged duration sets both; an empty bin
     * reports Integer.MAX_VALUE and Integer.MIN_VALUE.
     */
    private int _minTime = Integer.MAX_VALUE;
    private int _maxTime = Integer.MIN_VALUE;
    private int _latestTime = 0;
    private long _whenMaxTime = 0;
    private int [] _histogram; // XXX: Could have a Map or different value types here 
    protected String [] _histogramLabels; 

    /**
     * binCount fixes the histogram length for this bin and for every bin made by create.
     */
    public HistogramTimeBin(int binCount, String [] histogramLabels) {
    	_histogram = new int[binCount];
    	_histogramLabels = histogramLabels;
    }
    
    public TimeBin create() {
        return new HistogramTimeBin(_histogram.length, _histogramLabels);
    }

    public int getNumberOfCalls() {
    	return _numberOfCalls;
    }
    
    public long getTotalTime() {
    	return _totalTime;
    }
    
    /**
     * Integer division truncates, e.g. a total of 10 over 3 calls gives 3; an empty bin returns 0
     * instead of dividing by zero.
     */
    public long getAverageTime() {
    	if(_numberOfCalls==0)
    		return 0;
    	return _totalTime / _numberOfCalls;
    }
    
    public long getMinTime() {
    	return _minTime;
    }
    
    public long getMaxTime() {
        return _maxTime;
    }
    
    public long getTimeOfMaxTime() {
    	return _whenMaxTime;
    }

    public long getLatestTime() {
    	return _latestTime;
    }

    public int getHistogramBinCount() {
    	return _histogram.length;
    }
    
	public int getHistogramValue(int index) {
		return _histogram[index];
	}

	public String getHistogramLabel(int index) {
		if(_histogramLabels!=null)
			return _histogramLabels[index];
		return null;
	}
	
    /**
     * index must lie in 0..binCount-1, or an ArrayIndexOutOfBoundsException is thrown after the
     * other statistics are already updated. Because the comparison is strict, a tie on the max
     * keeps the earlier time.
     */
    public void logDuration(int duration, long time, int index) {
    	_latestTime = duration;
    	if(duration<_minTime)
    		_minTime = duration;
        if(duration>_maxTime) {
            _maxTime=duration;
            _whenMaxTime = time;
        }
        _totalTime += duration;
        _numberOfCalls++;
        _histogram[index]++;
    }
    
    public void transfer(TimeBin source) {
    	HistogramTimeBin src = (HistogramTimeBin)source;
    }
    
    /**
     * The cast fails for other TimeBin types, and the loop assumes src has at least as many
     * histogram bins as this one; the latest time is left unchanged.
     */
    public void add(TimeBin source) {
    	HistogramTimeBin src = (HistogramTimeBin)source;
    	_numberOfCalls+=src._numberOfCalls;
    	_totalTime+=src._totalTime;
    	if(src._minTime<_minTime)
    		_minTime = src._minTime;
    	if(src._maxTime>_maxTime) {
    		_maxTime = src._maxTime;
    		_whenMaxTime = src._whenMaxTime;
    	}
    	for (int i = 0; i < _histogram.length; i++) {
    		_histogram[i] += src._histogram[i];
    	}
    }
    
    public void informNow(long now) {
    }

    public boolean needTransfer(long now) {
    	return false;
    }

    public String toString() {
    	return toString(false);
    }
    
    /**
     * With semiColonList, the output is bare values separated by semicolons in getFieldNames
     * order, e.g. "3;30;10;5;15;1000;1;2". Otherwise it is name=value pairs.
     */
    public String toString(boolean semiColonList) {
    	StringBuilder buf = new StringBuilder();
    	appendVariables(buf, semiColonList);
    	for (int i = 0; i < _histogramLabels.length; i++) {
			if(!semiColonList)
				buf.append(", h["+_histogramLabels[i]+"]=");
			else 
				buf.append(";");
			buf.append(_histogram[i]);
		}
        return buf.toString();
    }

    public String toSummaryString() {
    	StringBuilder buf = new StringBuilder();
    	appendVariables(buf, false);
        return buf.toString();
    }

	private void appendVariables(StringBuilder buf, boolean semiColonList) {
		if(!semiColonList)
        	buf.append("numberOfCalls=");
        buf.append(_numberOfCalls);
        if(!semiColonList)
        	buf.append(", totalTime=");
        else 
        	buf.append(";");
        buf.append(_totalTime);
        if(!semiColonList)
        	buf.append(", avgTime=");
        else 
        	buf.append(";");
        buf.append(getAverageTime());
        if(!semiColonList)
        	buf.append(", minTime=");
        else 
        	buf.append(";");
        buf.append(_minTime);
        if(!semiColonList)
        	buf.append(", maxTime=");
        else 
        	buf.append(";");
        buf.append(_maxTime);
        if(!semiColonList)
        	buf.append(", timeOfMaxTime=");
        else 
        	buf.append(";");
        buf.append(_whenMaxTime);
	}

    /**
     * Each line shows the label padded to five characters, a bar of stars and the count. When the
     * largest count exceeds 40, bars are scaled so that count gets 40 stars; e.g. counts 80 and 20
     * give 40 and 10 stars, with integer division rounding down.
     */
    public String toAsciiArt() {
        StringBuilder buf = new StringBuilder();
        appendVariables(buf, false);
        buf.append("\n");        
        int maxVal = 0;
    	for (int i = 0; i < _histogram.length; i++) {
    		if(_histogram[i]>maxVal)
    			maxVal = _histogram[i];
    	}
        for (int i = 0; i < _histogram.length; i++) {
        	buf.append(adjust(_histogramLabels[i], 5));
   			int stars = _histogram[i];
   			if(maxVal>40) {
   				stars = stars*40/maxVal;
   			}
    		for (int s = 0; s < stars; s++) {
    			buf.append("*");
    		} 
    		buf.append(" ");
    		buf.append(_histogram[i]);
    		
        	buf.append("\n");
		}
    	return buf.toString();
    }

    /**
     * Pads with trailing spaces up to len characters and never truncates longer labels.
     */
    private String adjust(String s, int len) {
    	while(s.length()<len) {
    		s = s+" ";
    	}
    	return s;
	}

	/**
	 * Lists six fixed statistic names followed by one name per histogram label, matching the value
	 * order of toString(true).
	 */
	public String [] getFieldNames() {
    	String [] names = new String[6+_histogramLabels.length];
    	int i = 0;
		names[i++]="numberOfCalls";
		names[i++]="totalTime";
		names[i++]="avgTime";
		names[i++]="minTime";
		names[i++]="maxTime";
		names[i++]="timeOfMaxTime";
		for (int j = 0; j < _histogramLabels.length; j++) {
			names[i++]=_histogramLabels[j];
		}
		return names;
    }

    /**
     * Histogram labels are checked before the fixed names, so a label such as "minTime" hides that
     * statistic; unknown names yield null.
     */
    public String getField(String fieldName) {
    	for (int i = 0; i < _histogramLabels.length; i++) {
			if(fieldName.equals(_histogramLabels[i]))
				return String.valueOf(_histogram[i]);
		}
    	if(fieldName.equals("numberOfCalls"))
    		return String.valueOf(_numberOfCalls);
    	if(fieldName.equals("totalTime"))
    		return String.valueOf(_totalTime);
    	if(fieldName.equals("avgTime"))
    		return String.valueOf(getAverageTime());
    	if(fieldName.equals("minTime"))
    		return String.valueOf(_minTime);
    	if(fieldName.equals("maxTime"))
    		return String.valueOf(_maxTime);
    	if(fieldName.equals("timeOfMaxTime"))
    		return String.valueOf(_whenMaxTime);
    	return null;
    }
    public void setField(String fieldName, String value) {
    	throw new RuntimeException("not supported");
    }
}
