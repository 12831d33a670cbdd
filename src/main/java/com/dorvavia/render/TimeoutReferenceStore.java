package com.dorvavia.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of which references expire at any given point in time.
 * 
 * The store is basically a vector of which every item is a collection of
 * references that will be cleared at a certain point in time.
 */
public class TimeoutReferenceStore
{
    /**
     * Holds one list per second of the span; bucket i holds references whose expiry second modulo
     * the span is i.
     */
    protected List[]    _references;
    protected int       _timeSpan;
    protected long      _lastCheckTime;
    protected int       _size;
    
    /**
     * Initialized the store. The size will be fixed because otherwise a continous time stamp
     * cannot be mapped to a limited number of buckets.
     * 
     * @param timeSpan Life span in seconds. Time stamps more than timeSpan seconds away
     * will throw {@link RuntimeException}s
     */
    public TimeoutReferenceStore (int timeSpan)
    {
        _timeSpan = timeSpan;
        // The span must be positive, since getIndex takes the time modulo it.
        _references = new List[_timeSpan];
        
        for (int i=0; i < _timeSpan; i++ )
        {
            _references[i] = new ArrayList();
        }
        _lastCheckTime = System.currentTimeMillis ();
    }
    
    /**
     * Initialized with the default time span of 1024 seconds.
     */
    public TimeoutReferenceStore ()
    {
        this (1024);
    }
    
    /**
     * Maps a time in milliseconds to the bucket of its whole second.
     */
    protected int getIndex (long time)
    {
        // With the default span of 1024, time 2,050,500 ms is second 2050, which maps to bucket 2.
        return ((int) (time / 1000)) % _timeSpan;
    }

    public TimeoutReference register (Object ref, long expireTime)
    {
    	long now = System.currentTimeMillis ();
        return register (ref, expireTime, now);
    }    
    
    /**
     * Registers a timeout reference for the given object that will be cleared
     * on a certain point in time. 
     * 
     * @param ref the object to make the reference for
     * @param expireTime the time in which the reference will be cleared
     */
    protected synchronized TimeoutReference register (Object ref, long expireTime, long now)
    {
        // An expiry further out would wrap into a bucket that gets cleared too early.
        if (expireTime > now + 1000 * _timeSpan)
        {
            throw new RuntimeException ("Expire time out of range, max is " + _timeSpan + " seconds from now");
        }
        
        TimeoutReference toRef = new TimeoutReference(ref);
        
        // Checking first empties the buckets up to now, so a reference added afterwards is not
        // cleared by this same call.
        check (now);

        int addIndex = getIndex (expireTime);
        List l = _references [addIndex];
        l.add (toRef);
        _size++;
        return toRef;
    }
    
    public void check ()
    {
    	long now = System.currentTimeMillis ();    	
    	check (now);
    }
    
    /**
     * Clears the references in all buckets passed since the last check.
     */
    protected synchronized int check (long now)
    {
        int nowIndex = getIndex (now);
        
        int lastIndex; 
        
        // If a full span or more has passed, every bucket is stale. Starting just after nowIndex
        // walks all buckets once and ends at nowIndex.
        if ((now - _lastCheckTime) / 1000 >= _timeSpan)
        {
            // we skipped a full revolution, start from now.
            lastIndex = nowIndex + 1;
            if (lastIndex >= _timeSpan)
            {
                lastIndex = 0;
            }
        }
        else
        {
            // check from last time we checked
            lastIndex = getIndex (_lastCheckTime);
        }
         
        // The walk clears both the start bucket and nowIndex; when they are equal, only that one
        // bucket is cleared.
        int i = lastIndex;
        while (true)
        {
            List l = _references[i];
            clear (l);
            if (i == nowIndex)
            {
                break;
            }
            else
            {
                i++;
                i = i % _timeSpan;
            }
        }
        _lastCheckTime = now;
        return nowIndex;
    }
    
    private void clear (List l)
    {
        for (int i = 0; i < l.size(); i++)
        {
            TimeoutReference ref = (TimeoutReference) l.get (i);
            ref.clear ();
        }
        // _size is the total across all buckets, so it falls by the size of each cleared bucket.
        _size -= l.size();
        l.clear();
    }
    
    public int size ()
    {
        return _size;
    }
}
