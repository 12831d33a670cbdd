/*
 * Accumulates call-duration statistics in one bin: call count, total time, minimum, maximum with
 * the time it happened, and a 13-bucket histogram whose bounds follow a 1-2-5 pattern in
 * milliseconds. Durations enter through message or logDuration, and add merges another bin of the
 * same class into this one. getHeaders, toString(true), getFieldNames and getField all report the
 * same values in one fixed order: the five scalar fields, then the histogram labels. Those four
 * methods must keep that order in step, and the bucket index arithmetic in logDuration depends on
 * the order of the labels.
 */
package com.dorvavia.statistics.timing;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBin;

/**
 * A Time bin information about a duration of a timepoint.
 * Basically log10 (numberOfHistogram = timeUsed in ms)
 */
 public class TimePointTimeBin 
 implements TimeBin, ThinTimeBin {
    static final long serialVersionUID = -8865885801555142746L;

    /**
     * The number of labels sets the histogram length. Index k in numberOfHistogram counts the
     * durations described by label k.
     */
    public static final String[] HISTOGRAMLABELS = new String[] {
    	"0-4 ms",
    	"5-9 ms",
    	"10-19 ms", 
    	"20-49 ms", 
    	"50-99 ms", 
    	"100-199 ms", 
    	"200-499 ms", 
    	"500-999 ms", 
    	"1-2 s",
	    "2-5 s",
	    "5-10 s",
	    "10-20 s",
	    ">20 s"
    };
    
    public long numberOfCalls = 0;
    public long totalTime = 0;
    /**
     * These start values let the first duration replace both minTime and maxTime. A bin that has
     * seen no calls reports them unchanged.
     */
    public int minTime = Integer.MAX_VALUE;
    public int maxTime = Integer.MIN_VALUE;
    public long whenMaxTimeOccurred = 0;
    public long[] numberOfHistogram = new long[HISTOGRAMLABELS.length];
    
    public TimeBin create() {
    	return new TimePointTimeBin();
    }
        
    public void message(long time, long duration) {
    	// The long duration is cast to int, so a value above Integer.MAX_VALUE wraps around before
    	// it is recorded.
    	logDuration((int)duration, time);
    }
    
    public void logDuration(int duration, long time) {
    	if (duration < minTime) {
    		minTime = duration;
    	} 
    	if (duration > maxTime) {
    		maxTime = duration;
    		whenMaxTimeOccurred = time;
    	}
    	// Sums are over int durations, so totalTime / numberOfCalls gives the mean once at least
    	// one call is recorded.
    	totalTime += duration;
    	numberOfCalls++;
        
        if (duration < 5) {
            /* less then 5 ms */
            numberOfHistogram[0]++;
        } else if (duration >= 20000) {
            /* more then (or equal) to 20 sec */
            numberOfHistogram[numberOfHistogram.length - 1]++;
        } else {
            // Takes log base 10 as the ratio of natural logs. Only durations from 5 to 19999 reach
            // this point, so the exponent is 0 to 4.
            double log10 = Math.log(duration);
            log10 /= Math.log(10);

            long mostSignificantDigit = Math.round(Math.floor(log10));
            double m = duration;
            // m is the leading mantissa in [1, 10). The buckets are at 3e-1 for m < 2, 3e for m <
            // 5 and 3e+1 otherwise. For 150 ms: e=2, m=1.5, index 5 ("100-199 ms"). For 7 ms: e=0,
            // m=7, index 1. For 2500 ms: e=3, m=2.5, index 9 ("2-5 s").
            m /= Math.pow(10, mostSignificantDigit);
            if (m < 2.0) {
                numberOfHistogram[(int)(3 * mostSignificantDigit - 1)]++;
            } else  if (m < 5.0) {
                numberOfHistogram[(int)(3 * mostSignificantDigit)]++;
            } else {
                numberOfHistogram[(int)(3 * mostSignificantDigit + 1)]++;
            }
        }
    }

    public void transfer(TimeBin source) {
    	TimePointTimeBin src = (TimePointTimeBin)source;    	
    	
    }
    
    /**
     * The cast throws ClassCastException for any other TimeBin type. On equal maxima, this bin
     * keeps its own whenMaxTimeOccurred.
     */
    public void add(TimeBin source) {
    	TimePointTimeBin src = (TimePointTimeBin)source;    	
    	
    	numberOfCalls += src.numberOfCalls;
    	totalTime += src.totalTime;
    	if (src.minTime < minTime) {
    		minTime = src.minTime;
    	}
    	if (src.maxTime > maxTime) {
    		maxTime = src.maxTime;
    		whenMaxTimeOccurred = src.whenMaxTimeOccurred;
    	}
    	for (int i = 0; i < numberOfHistogram.length; i++)
    	{
    		// Both arrays have HISTOGRAMLABELS.length entries, so the counts add index by index.
    		numberOfHistogram[i] += src.numberOfHistogram[i];
    	}
    }
    
    public void informNow(long now) {    	
    }
    
    /**
     * This bin never asks for a transfer, and informNow ignores the clock.
     */
    public boolean needTransfer(long now) {
    	return false;
    }
    
    public String toString() 
    {
        return toString(false);
    }
    
    public static String getHeaders() 
    {
    	StringBuffer buf = new StringBuffer();
    	buf.append("numberOfCalls;");
    	buf.append("totalTime;");
    	buf.append("minTime;");
    	buf.append("maxTime;");
    	buf.append("whenMaxTimeOccurred;");

        for (int i = 0; i < HISTOGRAMLABELS.length; i++)
        {
        	buf.append(HISTOGRAMLABELS[i] + ";");
        }
        
        return buf.toString();
    }
    
    /**
     * With true, values are joined by ';' with no trailing separator, matching the columns of
     * getHeaders. With false, it writes name=value pairs, and histogram counts appear as
     * h[label]=count.
     */
    public String toString(boolean semiColonList) 
    {
        StringBuffer buf = new StringBuffer();
        if (!semiColonList) {
        	buf.append("numberOfCalls=");
        }
        buf.append(numberOfCalls);
        
        if (!semiColonList) {
        	buf.append(", totalTime=");
        }  else {
        	buf.append(";");
        }
        buf.append(totalTime);
        
        if (!semiColonList) {
        	buf.append(", minTime=");
        } else {
        	buf.append(";");
        }
        buf.append(minTime);
        
        if (!semiColonList) {
        	buf.append(", maxTime=");
        } else {
        	buf.append(";");
        }        
        buf.append(maxTime);
        
        if (!semiColonList) {
        	buf.append(", whenMaxTimeOccurred=");
        } else {
        	buf.append(";");
        }
 
        buf.append(whenMaxTimeOccurred);
        
        for (int i = 0; i < HISTOGRAMLABELS.length; i++)
        {
        	if (!semiColonList) {
        		buf.append(", h[" + HISTOGRAMLABELS[i] + "]=");
        	} else {
        		buf.append(";");
        	}
            
            buf.append(numberOfHistogram[i]);
        }
        
        return buf.toString();
    }


    public String[] getFieldNames() 
    {
        // The +5 is for the five scalar fields that come before the histogram labels.
        String[] names = new String[HISTOGRAMLABELS.length + 5];
        int i = 0;
        names[i++] = "numberOfCalls";
        names[i++] = "totalTime";
        names[i++] = "minTime";
        names[i++] = "maxTime";
        names[i++] = "whenMaxTimeOccurred";

        for (int j = 0; j < HISTOGRAMLABELS.length; j++)
        {
            names[i++] = HISTOGRAMLABELS[j];
        }
        
        return names;
    }


    /**
     * Histogram labels are checked before the scalar names. An unknown name returns null.
     */
    public String getField(String fieldName) 
    {
        for (int i = 0; i < HISTOGRAMLABELS.length; i++)
        {
            if (fieldName.equals(HISTOGRAMLABELS[i])) 
            {
                return String.valueOf(numberOfHistogram[i]);
            }
        }
        
        if (fieldName.equals("numberOfCalls")) 
        {
            return String.valueOf(numberOfCalls);    		
        }
        if (fieldName.equals("totalTime")) 
        {
            return String.valueOf(totalTime);    		
        }
        if (fieldName.equals("minTime"))
        {
            return String.valueOf(minTime);    		
        }
        if (fieldName.equals("maxTime")) 
        {
            return String.valueOf(maxTime);    		
        }
        if (fieldName.equals("whenMaxTimeOccurred")) 
        {
            return String.valueOf(whenMaxTimeOccurred);    		
        }          

        return null;
    }

    public void setField(String fieldName, String value) 
    {
        // Fields are read-only here, so every call throws.
        throw new RuntimeException("not supported");
    }    

 };
