package com.dorvavia.service.cm.api.file;

import com.dorvavia.common.collections.WeakReferencePool;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * A class coordinating access to locks for deriving files.
 */
public class DerivedFileLockHandler {
    private final WeakReferencePool _uriLocks = new WeakReferencePool();

    private final Set<Object> _generationInProgress = new HashSet<Object>();

    public int getNumberOfGenerationsInProgress() {
        synchronized (_generationInProgress) {
            return _generationInProgress.size();
        }
    }

    /**
     * Return a synchronized lock object for this URI, the object identity 
     * must be kept around during the whole time the file in question must 
     * not be written to from different client threads. After the copying is 
     * done, {@link #generationDone(Object)} must be called. 
     */
    public Object transformKeyToLockObject(URI keyURI) {
        return _uriLocks.get(keyURI);
    }

    /**
     * Check if this thread, based on its lock object, should be allowed to 
     * generate / write the file in question. If true is returned, it must 
     * call {@link #generationDone(Object)} when done. If false is returned, 
     * it should call {@link #waitForGenerationDone(Object, long)}.
     */
    public boolean goAheadAndGenerate(Object lock) {
        synchronized (_generationInProgress) {
            return _generationInProgress.add(lock);
        }
    }

    /**
     * If a generation is already in progress, and this thread should not 
     * deliver the file, this method is used to wait until the generation 
     * is done. A timeout in milliseconds must be given to make sure we don't 
     * wait forever, in case the other generation has been aborted.
     */
    public void waitForGenerationDone(Object lock, long maxWaitMillis) {
        long timeout = System.currentTimeMillis() + maxWaitMillis;

        synchronized (lock) {

            while (System.currentTimeMillis() < timeout) {
                synchronized (_generationInProgress) {
                    if (!_generationInProgress.contains(lock)) {
                        break;
                    }
                }

                long wait = timeout - System.currentTimeMillis();

                if (wait > 0) {
                    try {
                        /* The generating thread notifies us through the 
                         * lock object when it is done. */
                        lock.wait(wait);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }

    }

    /**
     * Must be called by any client thread that got the go-ahead from 
     * {@link #goAheadAndGenerate(Object)}.
     */
    public void generationDone(Object lock) {
        if (lock != null) {
            synchronized (lock) {
                lock.notifyAll();

                synchronized (_generationInProgress) {
                    _generationInProgress.remove(lock);
                }
            }
        }
    }
}
