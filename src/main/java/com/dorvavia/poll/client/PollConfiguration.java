package com.dorvavia.poll.client;

import com.dorvavia.config.ConfigUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Defines configurable properties for poll clients
 */
@PublicApi
public class PollConfiguration
{
    /**
     * Never null: every constructor and the setter assign only non-null values or the default.
     */
    private String _resolutionString; 
    
    /**
     * Used by the no-argument constructor.
     */
    public static final String DEFAULT_TIMEREOLUTION_STRING = "HOUR";
    
    public PollConfiguration()
    {
        this._resolutionString = DEFAULT_TIMEREOLUTION_STRING;
    }
    
    /**
     * @param resolutionString the time resolution string to use
     * @throws IllegalArgumentException if resolutionString is null
     */
    public PollConfiguration(String resolutionString)
    	throws IllegalArgumentException
    {
        // A null value is rejected with IllegalArgumentException naming the timeResolutionString
        // parameter.
        ConfigUtil.checkNotNullParam(resolutionString,"timeResolutionString");
        this._resolutionString = resolutionString;
    }

    /**
     * Create a copy of a PollConfiguration
     * @param config the configuration to copy
     */
    public PollConfiguration(PollConfiguration config)
    {
        // Copies the value from another configuration, which is non-null by the same rule. A null
        // config throws NullPointerException here.
        this._resolutionString = config.getTimeResolutionString();
    }
    
    /**
     * @param resolutionString The resolutionString to set.
     * @throws IllegalArgumentException if resolutionString is null
     */
    public void setTimeResolutionString(String resolutionString)
    	throws IllegalArgumentException
    {
        ConfigUtil.checkNotNullParam(resolutionString,"timeResolutionString");
        this._resolutionString = resolutionString;
    }
    
    /**
     * @return Returns the resolution String.
     */
    public String getTimeResolutionString()
    {
        return _resolutionString;
    }
    
    /**
     * Returns a string representation of this object.
     * @return a string representation of this object
     */
    public String toString()
    {
        return "<timeResolutionString = '"+_resolutionString+"'>";
    }
}
