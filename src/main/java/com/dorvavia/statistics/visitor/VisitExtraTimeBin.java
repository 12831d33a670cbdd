/*
 * Holds per-bin counters of closed visits, one-request visits, requests and accumulated
 * closed-visit time. The add method merges these counters, and getField exposes them as strings,
 * deriving averages when they are read. The averages use integer division and report "-1" when
 * their denominator is not positive. setField is not supported.
 */
package com.dorvavia.statistics.visitor;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBin;

public class VisitExtraTimeBin
implements TimeBin, ThinTimeBin 
{
    static final long serialVersionUID = 873598723498734L;
    static final long myVersionID = 10;
    public volatile int nofVisitsClosed;
    public volatile int nof1RequestVisitsClosed;
    public volatile int nofRequests;
    public volatile long accTimeOfClosedVisits;

    public VisitExtraTimeBin()
    {
    }
    
    public TimeBin create()
    {
        return new VisitExtraTimeBin();
    }

    /**
     * Copies nothing, but the cast still throws ClassCastException for a source of another type.
     */
    public void transfer(TimeBin source)
    {
        VisitExtraTimeBin vesSrc = (VisitExtraTimeBin)source;
    }

    /**
     * Sums all four counters from the source, which must be a VisitExtraTimeBin.
     */
    public void add(TimeBin source)
    {
        VisitExtraTimeBin vesSrc = (VisitExtraTimeBin) source;

        nofVisitsClosed += vesSrc.nofVisitsClosed;
        nofRequests += vesSrc.nofRequests;
        nof1RequestVisitsClosed += vesSrc.nof1RequestVisitsClosed;
        accTimeOfClosedVisits += vesSrc.accTimeOfClosedVisits;
    }
   
    public void informNow(long now)
    {
    }
    
    /**
     * Returns true for every time value.
     */
    public boolean needTransfer(long now)
    {
        return true;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append("reqs=" + nofRequests + "  ");
        buf.append("vis-=" + nofVisitsClosed + "  ");
        buf.append("vis1-=" + nof1RequestVisitsClosed + "  ");
        buf.append("accVisTime=" + accTimeOfClosedVisits + "  ");
        
        return buf.toString();
    }

    public String[] getFieldNames() 
    {
        String[] fieldNames = new String[] {"accNofRequests",
                "nofVisitsClosed", "nof1RequestVisitsClosed",
                "accTimeOfClosedVisits", "avgTimeOfClosedVisits",
                "avgNofRequestsPerVisit", "avgNofRequestsPerLongVisit"};
        
        return fieldNames;
    }

    public String getField(String field) 
    {
        if (field.equals("nofVisitsClosed"))
            return String.valueOf( nofVisitsClosed);
        if (field.equals("accNofRequests"))
            return String.valueOf( nofRequests);
        if (field.equals("nof1RequestVisitsClosed"))
            return String.valueOf( nof1RequestVisitsClosed);
        if (field.equals("accTimeOfClosedVisits"))
            return String.valueOf( accTimeOfClosedVisits);
        if (field.equals("avgTimeOfClosedVisits"))
        {
            // Averages over visits with more than one request: with 10 closed visits, 4 of them
            // one-request, and 6000 accumulated, the result is 6000/6 = "1000".
            int multiVis = nofVisitsClosed - nof1RequestVisitsClosed;
            if (multiVis <= 0)
                return "-1";
            
            return String.valueOf( accTimeOfClosedVisits / multiVis);
        }
        if (field.equals("avgNofRequestsPerVisit"))
        {
            int reqs = nofRequests;
            int closedVis = nofVisitsClosed;
            
            if (closedVis <= 0)
                return "-1";
            // Uses integer division, so 25 requests over 10 closed visits gives "2".
            return String.valueOf( reqs / closedVis);
        }

        if (field.equals("avgNofRequestsPerLongVisit"))
        {
            // Subtracts one request per one-request visit, so 25 requests, 10 closed visits and 4
            // one-request visits give 21/6 = "3".
            int multiReqs = nofRequests - nof1RequestVisitsClosed;
            int multiVis = nofVisitsClosed - nof1RequestVisitsClosed;
            
            if (multiVis <= 0)
                return "-1";

            return String.valueOf( multiReqs / multiVis);
        }

        // Any other name gives null.
        return null;
    }

    public void setField(String field, String value) 
    {
        throw new RuntimeException( "not supported");
    }

}
