/*
 * Counts requests with and without a user id, both per bin and accumulated, plus visits started
 * and visitors, for one time bin. transfer copies the counters from another bin, add sums them,
 * and getField returns them as strings. getField derives totals for the names that cover both
 * user-id cases, and setField is not supported.
 */
package com.dorvavia.statistics.visitor;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBin;

public class VisitorStatsTimeBin implements TimeBin, ThinTimeBin {
	private static final long serialVersionUID = -9097426857042480567L;

	static final long myVersionID = 7;
	
	public volatile int nofRequestWithUserId;
	public volatile int nofAccRequestWithUserId;
	public volatile int nofRequestWithoutUserId;
	public volatile int nofAccRequestWithoutUserId;

	public volatile int nofVisitsStarted;
	public volatile int nofVisitors;
	
	public VisitorStatsTimeBin() {
		super();
	}
	
	public TimeBin create()
	{
		return new VisitorStatsTimeBin();
	}

	/**
	 * @see TimeBin#transfer(TimeBin)
	 */
	public void transfer(TimeBin source) {
		// Replaces all six counters, including nofVisitors.
		VisitorStatsTimeBin vtb = (VisitorStatsTimeBin) source;
		nofRequestWithUserId = vtb.nofRequestWithUserId;
		nofAccRequestWithUserId = vtb.nofAccRequestWithUserId;
		nofRequestWithoutUserId = vtb.nofRequestWithoutUserId;
		nofAccRequestWithoutUserId = vtb.nofAccRequestWithoutUserId;
		nofVisitsStarted = vtb.nofVisitsStarted;
		nofVisitors = vtb.nofVisitors;
	}

	/**
	 * @see TimeBin#add(TimeBin)
	 */
	public void add(TimeBin source) {
		// Sums five counters; nofVisitors is not summed and keeps this bin's value.
		VisitorStatsTimeBin  vtb = (VisitorStatsTimeBin) source;

		nofRequestWithUserId += vtb.nofRequestWithUserId;
		nofRequestWithoutUserId += vtb.nofRequestWithoutUserId;
		nofAccRequestWithUserId += vtb.nofAccRequestWithUserId;
		nofAccRequestWithoutUserId += vtb.nofAccRequestWithoutUserId;
		nofVisitsStarted += vtb.nofVisitsStarted;
	}
   
	/**
	 * @see TimeBin#informNow(long)
	 */
	public void informNow(long now) {
	}
    
	/**
	 * @see TimeBin#needTransfer(long)
	 */
	public boolean needTransfer(long now) {
		// Returns false for every time value.
		return false;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("id=" + nofRequestWithUserId + ",");
		buf.append("noId=" + nofRequestWithoutUserId + ",");
		buf.append("accid=" + nofAccRequestWithUserId + ",");
		buf.append("accnoId=" + nofAccRequestWithoutUserId + ",");
		buf.append("vis+" + nofVisitsStarted + ",");
		buf.append("usr=" + nofVisitors + "  ");
		        
		return buf.toString();
	}

	public String[] getFieldNames() 
	{
		// The first two names are sums computed in getField rather than stored counters.
		String[] fieldNames = new String[] {
			"nofAccRequest",
			"nofRequest",
			"nofVisitsStarted",
			"nofVisitors",
			"nofAccRequestWithUserId",
			"nofAccRequestWithoutUserId",
			"nofRequestWithUserId",
			"nofRequestWithoutUserId"
		};

		return fieldNames;
	}

    public String getField(String field) 
    {
        if (field.equals("nofRequestWithUserId"))
            return String.valueOf( nofRequestWithUserId);
        if (field.equals("nofAccRequest"))
            return String.valueOf( nofAccRequestWithUserId + nofAccRequestWithoutUserId);
        if (field.equals("nofAccRequestWithUserId"))
            return String.valueOf( nofAccRequestWithUserId);        
        if (field.equals("nofRequest"))
            return String.valueOf( nofRequestWithoutUserId + nofRequestWithUserId);
        if (field.equals("nofRequestWithoutUserId"))
            return String.valueOf( nofRequestWithoutUserId);
        if (field.equals("nofAccRequestWithoutUserId"))
            return String.valueOf( nofAccRequestWithoutUserId);
        if (field.equals("nofVisitsStarted"))
            return String.valueOf( nofVisitsStarted);
        if (field.equals("nofVisitors"))
            return String.valueOf( nofVisitors);
        
        // Unknown names give null.
        return null;
    }

    public void setField(String field, String value) 
    {
        throw new RuntimeException( "not supported");
    }
}
