/*
 * Captures one request in a user's history: its dispatcher id, render stats, request and response
 * data, plus the time the entry was created.
 */
package com.dorvavia.render;

/**
 * Information about a request.  
 */ 
public class UserRequest
{
    protected String _dispId;
    protected RenderStats _stats;
    protected RenderRequest _request;
    protected RenderResponseData _rrd;
    protected String _url;
    protected long _requestTime;
    
    public UserRequest(String dispatcherId, RenderStats renderStats, RenderRequest request, RenderResponseData rrd)
    {
        _dispId = dispatcherId;
        _stats = renderStats;
        _request = request;
        _rrd = rrd;
        // Creation time of this entry, not a time carried by the request object.
        _requestTime = System.currentTimeMillis ();
    }
    
    public String getDispatcherId ()
    {
        return _dispId;
    }
    
    public RenderStats getRenderStats ()
    {
        return _stats;
    }

    public RenderResponseData getData ()
    {
        return _rrd;
    }
    
    public long getRequestTime ()
    {
        return _requestTime;
    }    
}
