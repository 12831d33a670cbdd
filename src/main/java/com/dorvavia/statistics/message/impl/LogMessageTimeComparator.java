package com.dorvavia.statistics.message.impl;

import com.dorvavia.statistics.message.logging.LogMsg;

import java.util.Comparator;
import java.util.logging.Logger;

/**
 * Log message time comparator is used for comparing two log messages based on
 * their timestamps.
 */
public class LogMessageTimeComparator implements Comparator<LogMsg>
{
    protected static final String CLASS = 
        LogMessageTimeComparator.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    public LogMessageTimeComparator(){
    }
    
    /**
     * Orders two log messages by their timestamps. Distinct messages with
     * the same timestamp are ordered by hash code and never compare as 0.
     * 
     * If the <code>msgA</code> and <code>msgB</code> are equal
     * (according to the objects <code>equals()</code> method) 0 is returned.
     * 
     * @param msgA Log message
     * @param msgB Log message
     * @return <0 if msgA is ordered before msgB,
     *           0 if they are equal,
     *           >0 otherwise
     */
    public int compare(LogMsg msgA, LogMsg msgB)
    {
        // Timestamps are subtracted as longs, and the sign is taken at the end.
        long diff = 0; 

        /* Equal messages compare as 0. */
       
        if (!msgA.equals(msgB)) {
            /* Different as objects: compare timestamps */
            diff = msgA.getTime() - msgB.getTime();
            if (diff == 0) {
                // Widening to long before subtracting avoids int overflow. Integer.MAX_VALUE -
                // (-1) gives 2147483648 here instead of wrapping negative.
                diff = (long) msgA.hashCode() - msgB.hashCode();
                // Distinct messages with equal time and hash get -1, so a sorted set keeps both.
                if (diff == 0) {
                    /* Ensure non-zero */
                    diff = -1;
                }
            }
        }
        // Reduces the long difference to -1, 0 or 1, since casting it to int could lose the sign.
        return Long.signum(diff);
    }
}
