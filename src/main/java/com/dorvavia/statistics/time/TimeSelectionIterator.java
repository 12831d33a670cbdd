package com.dorvavia.statistics.time;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;

/**
 * To iterate over selections of the time objects.
 */
@PublicApi
public class TimeSelectionIterator
    implements Iterator
{
    
    /**
     * cur is the selection last produced, ret the one waiting to be returned, and index the next
     * position in intervals to start.
     */
    protected TimeSelection cur;
    protected TimeSelection ret;
    protected TimeInterval interval;
    protected TimeInterval[] intervals;
    protected int index;
    
    /**
     * To iterate over time selections in the specified time interval.
     */
    public TimeSelectionIterator(TimeInterval interval)
    {
        this.interval=new TimeInterval(interval);
    }

    /**
     * To iterate over time selections in the specified time intervals.
     */
    public TimeSelectionIterator(TimeInterval[] intervals)
    {
        this.intervals=new TimeInterval[intervals.length];
        for (int i=0;i<intervals.length;i++)
            this.intervals[i]=new TimeInterval(intervals[i]);
        index=0;
    }

    /**
     * The next object in iterator.
     */
    public Object next()
    {
        // next() hands out ret and clears it, so repeated hasNext() calls without next() never
        // skip a selection. At the end it returns null rather than throwing.
        if (hasNext())
        {
            Object r=ret;
            ret=null;
            return r;
        }
        else
            return null;
        
    }

    public TimeSelection nextTimeSelection()
    {
        return (TimeSelection)
         next();
    }
    
    /**
     * Checks if there is more objects in the iterator.
     */
    public boolean hasNext()
    {
        // The loop repeats only when the current interval is used up, so that the next interval
        // can be taken in the same call.
        do
        {
            // if no current selection or interval, return false
            if (ret==null && cur==null && interval==null && 
             (intervals==null || index>=intervals.length))
                return false;
            
            // already chosen selection to return, still true
            if (ret!=null) return true;
            
            // next selection in the currently selected interval
            if (cur!=null)
            {
                cur=cur.next();
                // The interval's end is inclusive. A selection stays in range while its start is
                // not after the start of interval.getTo().
                if (cur.getStartTime()<=interval.getTo().getStartTime())
                {
                    ret=cur;
                    return true;
                }
                else
                  {
                      ret=null;
                      cur=null;
                      interval=null;
                  }
            }
            
            // no more selection in current interval, next interval
            if (cur==null && interval==null && intervals!=null && 
              index<intervals.length)
            {
                // Intervals are walked in array order. The single-interval constructor leaves
                // intervals null, so only that one interval is used.
                interval=intervals[index];
                index++;
            }
            
            // new interval fresh to go, so selection is the from in iterval
            if (cur==null && interval!=null)
            {
                // The first selection of a fresh interval is getFrom() itself, returned without
                // calling next().
                cur=interval.getFrom();
                ret=cur;
                return true;
            }
        }
        while (true);
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
