package com.dorvavia.cm.client.impl.server2client;

import com.dorvavia.common.lang.DisposableThreadLocal;
import com.dorvavia.user.server.Caller;

public class CallerUtil
{
    protected static final DisposableThreadLocal callers =
        new DisposableThreadLocal();
    
    /**
     * Get the caller of the current thread
     */
    static public Caller getCurrentCaller()
    {
        // A thread that never set a caller gets NOBODY_CALLER instead of null.
        Caller caller = (Caller) callers.get();
        
        if (caller == null)
        {
            caller = Caller.NOBODY_CALLER;
        }
        
        return caller;
    }

    /**
     * Set the caller of the current thread
     */
    static public void setCurrentCaller(Caller caller)
    {
        callers.set(caller);
    }    
}
