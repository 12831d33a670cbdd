package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* Represents a group of time bins, keyed by bin key.
*
* @see ThinTimeBinGroup
*/

public class ThinTimeBinGroupImpl implements ThinTimeBinGroup 
{
    protected ThinAnalyzerContextImpl context;
    protected Hashtable bins;
    protected long createTime;
    protected long serverCreateTime;
	protected boolean isClosed;
	protected TimeSelection selection;

	/**
	 * createTime comes from the context's clock when a context is given, otherwise from the system
	 * clock. serverCreateTime is stored as received.
	 */
	public ThinTimeBinGroupImpl(ThinAnalyzerContextImpl context, TimeSelection selection, boolean isClosed, long serverCreateTime)
	{
		this.context = context;
		bins=new Hashtable();
		this.serverCreateTime = serverCreateTime;
		// use the context's current time if available
		this.createTime = (context != null? context.getCurrentTime() : System.currentTimeMillis());
		this.selection=selection; 
		this.isClosed = isClosed;
	}
	
	@Override
	public TimeSelection getTimeSelection() 
	{
		return selection;
	}

    /**
    * Gets the local create time (millisecs since 1970-01-01).
    * @see #getServerCreateTime
    *
    */
    @Override
    public long getCreateTime() 
    {
        return createTime;  // local time
    }

    /**
    * Gets the server create time (millisecs since 1970-01-01).
    * @see #getCreateTime
    *
    */
    @Override
    public long getServerCreateTime() 
	{
        return serverCreateTime; // server time
    }

    /**
    * Enumerates the keys (e.g. "TOTAL","1", "1.15120", .. ) in this group.
    *
    */
    @Override
    public java.util.Enumeration enumerateKeys() 
	{
        // Keys come in Hashtable order, not the order in which bins were added.
        return bins.keys();
    }

    /**
    * Returns the number of contained bins for this bin group, i.e. number of keys.
    *
    * @return Number of contained bins (= number of distinct keys).
    */
    @Override
    public int getKeyCount() 
	{
        return bins.size();
    }

    @Override
    public ThinTimeBin getThinTimeBin(String key) 
	{
        ThinTimeBin bin = (ThinTimeBin)bins.get(key);
        return bin;
    }

	@Override
	public boolean isClosed() 
	{
		return isClosed;
	}

	@Override
	public void setThinTimeBin(String key, ThinTimeBin bin)
	{
		// Keys are interned, so equal keys across many groups share one instance. A null key or
		// bin throws NullPointerException, and an existing key is replaced.
		bins.put(key.intern(),bin);
	}

		
}
