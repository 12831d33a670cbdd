/*
 * Extends UserProspect with a fixed-size ring of recent UserRequests, an ETag value and a small
 * name-value map. add writes into the ring, bumps the counter behind the ETag and updates the
 * inherited dispatcher and request ids. get reads back from the newest entry.
 */
package com.dorvavia.render;

import java.util.HashMap;
import java.util.Map;

/**
 * Information about a user (i.e browser).  
 */ 
public class UserHistory extends UserProspect
{
    protected UserRequest _history[]; 
    protected int _next;
    protected int _counter;
    /**
     * Random prefix chosen per instance, so ETags from different histories are unlikely to match
     * even at equal counters.
     */
    protected String _rnd = String.valueOf(Math.random());
    protected Map _userData;
    
    public UserHistory(UserProspect up, int historySize)
    {
        super (up.getUserId());
        // setRequest stamps the current time, so the next line restores the prospect's own request
        // time.
        setRequest (up.getDispatcherId(), up.getRequestId());
        _requestTime = up.getRequestTime(); 
        _history = new UserRequest[historySize];
    }
    
    public UserHistory (String userId, int historySize)
    {
        super (userId);
        _history = new UserRequest[historySize];
    }
        
    public String getEtag ()
    {
        return _rnd + "_" + String.valueOf(_counter);
    }
    
    public void add (String dispatcherId, RenderStats stats, RenderRequest request, RenderResponseData rrd)
    {
        // historySize must be at least 1, because the slot at _next is written before wrapping;
        // once the ring is full, the oldest entry is overwritten.
        _history[_next++] = new UserRequest(dispatcherId, stats, request, rrd);
        if (_next >= _history.length)
        {
            _next = 0;
        }
        _counter++;
        Object id = stats.getId ();
        String idStr = null;
        if (id != null)
        {
            idStr = id.toString ();
        }
        // The stats id becomes the request id; a null id gives a null request id.
        setRequest (dispatcherId, idStr);        
    }
    
    public UserRequest get (int back)
    {
        // get(0) is the newest entry. Example: with length 4, _next 1 and back 2, the index is -2,
        // which wraps to 2. Slots never filled return null.
        int index = _next - back - 1;

        while (index < 0)
        {
            index += _history.length;
        }
        
        return _history[index];
    }
    
    public String getParameter (String name)
    {
        if (_userData == null)
        {
            return null;
        }
    
        return (String) _userData.get (name);    
    }
    
    public void setParameter (String name, String value)
    {
        if (_userData == null)
        {
            _userData = new HashMap(5);
        }
        _userData.put (name, value);
    }
}
