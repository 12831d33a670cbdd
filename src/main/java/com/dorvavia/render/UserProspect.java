/*
 * Holds a user id together with the dispatcher id, request id and time of that user's latest
 * request. setRequest updates all three at once, stamping the current time.
 */
package com.dorvavia.render;

/**
 * Information about a user (i.e browser).  
 */ 
public class UserProspect
{
    protected String _userId;
    /**
     * Zero until setRequest is called or a subclass assigns it.
     */
    protected long _requestTime;
    protected String _dispatcherId;
    protected String _requestId;
    
    public UserProspect (String userId)
    {
        _userId = userId;
    }
    
    public String getUserId ()
    {
        return _userId;
    }
    
    public String getRequestId ()
    {
        return _requestId;
    }
    
    public String getDispatcherId ()
    {
        return _dispatcherId;
    }
    
    public long getRequestTime ()
    {
        return _requestTime;
    }
    
    public void setRequest (String dispatcherId, String requestId)
    {
        _dispatcherId = dispatcherId;
        _requestId = requestId;
        _requestTime = System.currentTimeMillis ();
    }
}
