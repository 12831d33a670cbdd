package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Hashtable;

/**
 * A hashtable that can be shared in a thread-safe way between an arbitrary number
 * of threads. It uses synchronization to get locks for data which allows only one
 * person to change data at a time.
 */
@PublicApi
public class GlobalData {
    /**
     * Created lazily by getInstance under the class lock.
     */
    protected static GlobalData instance = null;
    protected Hashtable data;
    protected Hashtable locks;
    
    /**
     * A lock expires 60 s after lockAndGet even without unlock; waiters re-check at least every 10
     * s.
     */
    protected final long MAX_LOCK_TIME = 1000*60;
    protected final long WAIT_TIME = 1000*10;
    
    protected GlobalData() {
        data = new Hashtable();
        locks = new Hashtable();
    }
    
    /**
     * Caller must hold this object's monitor, since wait and notifyAll are used; all callers are
     * synchronized. Blocks while the key holds an unexpired lock, then clears an expired one.
     * Interrupts are swallowed and waiting continues.
     */
    protected void checkLock(String aKey) {
        Long lock = (Long) locks.get(aKey);
        
        while ((lock != null) && (System.currentTimeMillis() <= lock.longValue())) {
            
            try {
                wait(WAIT_TIME);
            } catch (InterruptedException e) { }
            
            /* Woken by timeout or notify(), whatever, we'll look */
            lock = (Long) locks.get(aKey);
        }

        if (lock != null) {
            locks.remove(aKey);
            
            notifyAll();
        }
    }
    
    public synchronized static GlobalData getInstance() {
        if (instance == null) {
            instance = new GlobalData();
        }
        
        return instance;
    }
    
    public synchronized Object get(String aKey) {
        checkLock(aKey);
        
        return data.get(aKey);
    }
    
    public synchronized Object lockAndGet(String aKey) {
        checkLock(aKey);
        
        locks.put(aKey, new Long(System.currentTimeMillis() + MAX_LOCK_TIME));
        
        return data.get(aKey);
    }
    
    /**
     * put neither checks nor waits for locks; any thread may overwrite a locked key.
     */
    public synchronized void put(String aKey, Object aData) {
        data.put(aKey, aData);
    }
    
    /**
     * Any thread may unlock a key, not only the one that locked it.
     */
    public synchronized void unlock(String aKey) {
        locks.remove(aKey);
        
        notifyAll();
    }
}
