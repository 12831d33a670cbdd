package com.dorvavia.siteengine.cache;

/**
 * Holds a reference to an object that is only returned until a timeout
 * has passed; after that get() returns null.
 */
public class TimeoutReference
{
    private int timeout = 0;
    private long timeoutStamp = 0L;
    private Object referencedObject = null;
    
    /**
     * Timeout is in milliseconds and counts from construction until set restarts it.
     */
    public TimeoutReference(int timeout)
    {
        this.timeout = timeout;
        timeoutStamp = System.currentTimeMillis() + timeout;
    }
    
    public TimeoutReference(int timeout, Object referencedObject)
    {
        this(timeout);
        set(referencedObject);
    }
    
    public synchronized Object get()
    {
        // Strictly greater, so the value is still returned during the exact millisecond of the
        // stamp.
        if (System.currentTimeMillis() > timeoutStamp)
        {
            return null;
        }
        
        return referencedObject;
    }
    
    public synchronized void set(Object referencedObject)
    {
        this.referencedObject = referencedObject;
        // Setting a value restarts the timeout
        timeoutStamp = System.currentTimeMillis() + timeout;
    }

}
