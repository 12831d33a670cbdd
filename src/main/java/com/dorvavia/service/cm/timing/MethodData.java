/*
 * Accumulates statistics for one method: total calls, calls without a duration, summed duration
 * and a histogram of durations over fixed millisecond buckets. logCall and the scalar getters
 * synchronize on the instance. The static helpers build the column labels (cnt, total, avg and one
 * per bucket), which toString pairs with the values.
 */
package com.dorvavia.service.cm.timing;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Vector;

public class MethodData
    implements Serializable
{
    static final long serialVersionUID = -5930625011242154387L;

    public static final DecimalFormat FORMAT = new DecimalFormat("#,##0.#");
    /**
     * Sixteen lower limits in milliseconds bound fifteen buckets; bucket k holds durations from
     * limit k up to, but excluding, limit k+1.
     */
    public static final int[] distributionLowLimit = {
        0, 1, 5, 10, 20, 50, 100, 250, 500, 1000, 4000, 8000, 15000, 30000, 60000, Integer.MAX_VALUE 
    };

    int nofCalls;
    int nofCallsWithoutDuration;
    long totalTime;
    int [] distributionCnt = new int[distributionLowLimit.length-1];
    long distributionTotal[] = new long[distributionLowLimit.length-1];
    
    public synchronized void logCall(long duration)
    {
        nofCalls++;
        
        // A negative duration, such as the -1 ProxyTiming passes when only counting, counts as a
        // call but adds nothing to the totals or buckets.
        if (duration >= 0) {
            totalTime += duration;
            // Starts at 1 so the first limit above the duration picks the bucket: 7 ms fails 1 and
            // 5, stops at 10 and lands in bucket 2 (5ms-10ms). A duration of Integer.MAX_VALUE or
            // more adds to totalTime but to no bucket.
            for(int i=1; i<distributionLowLimit.length; i++) {
                if(duration<distributionLowLimit[i]) {
                    distributionCnt[i-1]++;
                    distributionTotal[i-1] += duration;
                    break;
                }        
            }
        } else {
            nofCallsWithoutDuration++;
        }        
    }

    public synchronized int getCnt()
    {
        return nofCalls;
    }

    public synchronized long getTotal()
    {
        return totalTime;
    }
    
    public synchronized int getNumberOfDurationCalls()
    {
        return nofCalls - nofCallsWithoutDuration;
    }
    
    public synchronized int getAverageDuration()
    {
        int nofCallsWithDuration = getNumberOfDurationCalls();
        
        if (nofCallsWithDuration == 0) {
            return 0;
        } else {
            // Divides over timed calls only, and the long quotient is narrowed to int.
            return (int) (totalTime / nofCallsWithDuration);
        }
    }

    public String toString()
    {
        String [] columns = getColumns();
        
        StringBuffer buf = new StringBuffer();
        buf.append(columns[0]+"="+getCnt()
                   +", "+columns[1]+"="+getTotal()
                   +", "+columns[2]+"="+getAverageDuration()
                   );
        
        for(int i=0; i<distributionLowLimit.length-1; i++) {
            buf.append(", ");
            buf.append(columns[3+i]);
            buf.append("="+distributionCnt[i]);
            buf.append("(");
            buf.append(distributionTotal[i]);
            buf.append(")");
        }
        return buf.toString();
    }

    /**
     * Values under a second print as milliseconds, others as seconds with at most one decimal, so
     * 250 gives 250ms and 1500 gives 1.5s.
     */
    public static String strTime(int t)
    {
        if(t<1000)
            return t+"ms";
        else
            return FORMAT.format((double)t/1000)+"s";
    }

    public static String [] getDistributionColumns()
    {
        Vector v = new Vector();
        for(int i=0; i<distributionLowLimit.length-1; i++) {
            String s="";
            String from = strTime(distributionLowLimit[i]);            
            s += from+"-";
            // The last bucket has no upper label, so it reads 60s-.
            if(i+1<distributionLowLimit.length-1) {
                String to = strTime(distributionLowLimit[i+1]);
                s += to;
            }            
            v.add(s);
        }
        return (String []) v.toArray(new String[0]);
    }    

    public static String [] getColumns()
    {
        Vector v = new Vector();
        v.add("cnt");
        v.add("total");
        v.add("avg");
        
        String [] dist = getDistributionColumns();
        for(int i=0; i<dist.length; i++) {
            v.add(dist[i]);
        }
        
        return (String []) v.toArray(new String[0]);
    }    

    public static int [] getLowLimits()
    {
        return distributionLowLimit;
    }
    
    public int [] getDistributionCnt()
    {
        return distributionCnt;
    }

    public long [] getDistributionTotal()
    {
        return distributionTotal;
    }
}
