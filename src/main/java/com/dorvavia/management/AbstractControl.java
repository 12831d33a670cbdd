/*
 * Tracks a service's status as an int bitmask with connected and serving bits, and tells
 * registered StatusChangeListener objects when it changes. Each setter changes bits under
 * _statusCodeMutex and then calls fireStatusChange, which compares getStatusCode() with the last
 * code sent and, if it differs, calls every listener in a snapshot of _listeners. Subclasses
 * choose the initial status and may override getStatusCode(), which changes both what listeners
 * receive and what the public bit tests report.
 */
package com.dorvavia.management;

import com.dorvavia.common.logging.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractControl
{
    private final static Logger LOG = LogUtil.getLog();

    /**
     * Guarded by its own monitor; as a HashSet, adding the same listener twice keeps one entry, so
     * it is notified once per change.
     */
    protected Set _listeners;

    protected AbstractControl(int initialStatus)
    {
        _listeners = new HashSet();

        // Both start equal, so a fireStatusChange while the status is still the initial one
        // notifies nobody; for example, created with 0 and never changed, the call returns at
        // once.
        _statusCode = initialStatus;
        _previousStatusCode = initialStatus;
    }

    public int getStatusCode()
    {
        return _statusCode;
    }    

    public void addStatusChangeListener(StatusChangeListener listener)
    {
        synchronized(_listeners) {
            _listeners.add(listener);
        }
    }

    public boolean removeStatusChangeListener(StatusChangeListener listener)
    {
        synchronized(_listeners) {
            return _listeners.remove(listener);
        }
    }
    
    public boolean isConnected() {
        // Tests a single bit, so this is true whenever the connected bit is set, whatever other
        // bits hold.
        return (getStatusCode() & ServiceStatus.STATUS_CONNECTED) != 0;
    }
    
    public boolean isServing() {
        return (getStatusCode() & ServiceStatus.STATUS_SERVING) != 0;
    }
    
    /**
     * Convenience method for getting the status as a readable string for
     * debugging purposes.
     */
    public String getStatusString() {
        return ServiceStatusUtil.toString(getStatusCode());
    }
    
    /**
     * Lock object for the read-modify-write steps such as |= and &=, which the volatile field
     * alone does not make atomic.
     */
    private Object[] _statusCodeMutex = new Object[0];
    
    /**
     * Volatile so getters on other threads see the latest value without taking the lock.
     */
    private volatile int _statusCode;

    /**
     * Returns the stored status code directly, bypassing any override of
     * {@link #getStatusCode()}.
     */
    public final int getRealStatusCode() {
        return _statusCode;
    }

    public final void setConnected(boolean isConnected)
    {
        if (isConnected)
            setConnected();
        else
            setDisconnected();
    }    
    
    protected final void setServing(boolean isServing)
    {
        if (isServing)
            setServing();
        else
            setNotServing();
    }
    
    protected final boolean setConnected() {
        // The bit is checked before the lock is taken; when it is already set nothing is written
        // or fired and false is returned, so repeated calls notify only once.
        if ((_statusCode & ServiceStatus.STATUS_CONNECTED) == 0) {
            synchronized (_statusCodeMutex) {
	            _statusCode |= ServiceStatus.STATUS_CONNECTED;
            }
            fireStatusChange();
            return true;
        } else {
            return false;
        }
    }
    
    protected final boolean setDisconnected() {
        if ((_statusCode & ServiceStatus.STATUS_CONNECTED) != 0) {
            synchronized (_statusCodeMutex) {
                _statusCode &= ~ServiceStatus.STATUS_CONNECTED;
            }
            fireStatusChange();
            return true;
        } else {
            return false;
        }
    }

    protected final boolean setServing() {
        if ((_statusCode & ServiceStatus.STATUS_SERVING) == 0) {
            synchronized (_statusCodeMutex) {
	            _statusCode |= ServiceStatus.STATUS_SERVING;
            }
            fireStatusChange();
            return true;
        } else {
            return false;
        }
    }

    protected final boolean setNotServing() {
        if ((_statusCode & ServiceStatus.STATUS_SERVING) != 0) {
            synchronized (_statusCodeMutex) {
                _statusCode &= ~ServiceStatus.STATUS_SERVING;
            }
            fireStatusChange();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both bits together, so the two combined setters change them with one write and fire once
     * instead of twice.
     */
    private static final int SERVING_CONNECTED = ServiceStatus.STATUS_SERVING| ServiceStatus.STATUS_CONNECTED;
    
    protected final boolean setConnectedAndServing() {
        // Sets both bits unless both are already set; for example, with only connected set, the
        // masked value is the connected bit alone, unequal to the mask, so serving is added and
        // one change fired.
        if ((SERVING_CONNECTED & _statusCode) != SERVING_CONNECTED) {
            synchronized (_statusCodeMutex) {
	            _statusCode |= SERVING_CONNECTED;
            }
            fireStatusChange();
            return true;
		} else {
			return false;
		}
    }

    protected final boolean setDisconnectedAndNotServing() {
        // Clears both bits if either one is set, so a status with only serving still fires a
        // change.
        if ((SERVING_CONNECTED & _statusCode) != 0) {
            synchronized (_statusCodeMutex) {
	            _statusCode &= ~SERVING_CONNECTED;
            }
            fireStatusChange();
            return true;
        } else {
            return false;
        }
    }
    
    protected final boolean setStatus(int statusCode)
    {
        // Replaces the whole code, including any bits other than connected and serving; an
        // identical code returns false without firing.
        if (statusCode != _statusCode) {
            synchronized(_statusCodeMutex) {
                _statusCode = statusCode;
            }
            fireStatusChange();
            return true;
        } else {
            return false;
        }
    }

    public int getNumberOfStatusChangeListeners()
    {
        synchronized(_listeners) {
            return _listeners.size();
        }
    }

    /**
     * Serializes notification rounds so two threads never send changes at the same time;
     * _previousStatusCode is only read and written while holding it.
     */
    private Object[] _fireStatusChangeMutex = new Object[0];
    
    private int _previousStatusCode;
    
    protected void fireStatusChange()
    {
        synchronized(_fireStatusChangeMutex) {
            // Goes through the overridable getter, so listeners receive, and the comparison uses,
            // whatever a subclass reports rather than the raw field.
            int statusCode = getStatusCode();

            if (statusCode == _previousStatusCode) {
                return;
            }
	
            Iterator i;

            synchronized(_listeners) {
                // Copied while holding the set's lock, so listeners can add or remove listeners
                // from inside their callbacks without disturbing this iteration.
                i = new ArrayList(_listeners).iterator();
            }

            // Recorded before the listeners run, so a change a listener makes from its callback is
            // sent as a change from this code, and the rest of this older round is then dropped.
            _previousStatusCode = statusCode;
            while (i.hasNext() && statusCode == _previousStatusCode) {
                StatusChangeListener listener =
                    (StatusChangeListener) i.next();

                try {
                    listener.statusChange(statusCode);
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "Ignoring unexpected exception while" +
                            "notifying listeners.", e);
                }
            }
        }
    }
    
    /* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
    public String toString() {
        // Same text as getStatusString(), built from the possibly overridden status code.
        return ServiceStatusUtil.toString(getStatusCode());
    }
}
