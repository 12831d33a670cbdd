package com.dorvavia.management;

import com.dorvavia.common.logging.LogUtil;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

/**
 * Abstract class that takes care of the communication with the
 * remote host that a ProxyServiceControlledRemoteApi proxies.
 * 
 * It creates, caches and drops the remote handle.
 */
public abstract class RemoteClient
{
    private static final Logger LOG =
        LogUtil.getLog();

    /**
     * Mutex to lock on when creating and dropping remote handle.
     */
    private Object[] _mutex = new Object[0];

    /**
     * The remote handle. 
     */
    private volatile Object _remoteHandle;

    /**
     * Logging is only done when the remote handle is recreated.
     * Starts as 'false' and is set to 'true' after the first
     * successful creation. 
     */
    private boolean _logConnect = false;

    protected final String _name;
    
    protected RemoteClient(String name)
    {
        _name = name;
    }
    
    /**
     * Retrieves the remote handle.
     * If another thread is in the process of creating the remote
     * handle that is returned instead.
     */
    public Object getRemoteHandle() 
    throws ServiceNotAvailableException 
    {
        // Avoid synchronizing since it is assumed that this methos will
        // be called often.
        Object result = _remoteHandle;
        // Double-checked locking. The volatile field makes a handle published under the lock
        // visible to this unlocked read.
        if (result != null) {
            return result;
        }

        // Locked, it is potentially expensive to create 
        // remote handle.
        synchronized(_mutex) {
            // Checked again because another thread may have created the handle while this one
            // waited for the lock.
            if (_remoteHandle == null) {
                // The first creation is not logged. Only later ones are re-creations after a drop.
                if (_logConnect) {
                    LOG.fine
                        ("Remote handle to " + 
                         "'" +
                         _name + 
                         "' was reset, creating a new.");
                }

                // If this throws, the field stays null and _logConnect is unchanged, so the next
                // call tries to create the handle again.
                _remoteHandle = createRemoteHandle();

                if (_logConnect) {
                    LOG.fine
                        ("Creation of new remote handle for " + 
                         "'" +
                         _name + 
                         "' succeded.");                    
                } else {
                    _logConnect = true;
                }
            }

            return _remoteHandle;
        }
    }
    
    abstract protected Object createRemoteHandle()
        throws ServiceNotAvailableException;
    
    /**
     * A throwable that is not an Exception skips the type check and is always retried. The result
     * is that of dropRemoteHandle, so a retry happens only if the failing handle is still cached
     * or is null.
     */
    protected boolean doFastRetry(Object remoteHandle, Throwable throwable) {
        if (throwable instanceof Exception && !isRetryException((Exception) throwable)) {
            return false;
        }
        
        LOG.log(Level.WARNING,
                "Communication failure for '" + _name + "', performing an immediate retry.",
                throwable);
        return dropRemoteHandle(remoteHandle);
    }
    
    /**
     * Removes the saved remote handle.
     */
    public boolean dropRemoteHandle(Object remoteHandle) {
        synchronized (_mutex) {
            // Compared by identity. A null handle drops whatever is cached. A stale handle leaves
            // alone one that another thread created after the failure.
            if (remoteHandle == null || remoteHandle == _remoteHandle) {
                _remoteHandle = null;
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Determine if the exception is of a type that is retryable, i.e.
     * exceptions that may be thrown if the remote host is unreachable.
     */
    public boolean isRetryException(Exception remoteException)
    {
        // Only the exception's own type counts, not its causes. The one exception is
        // MarshalException, whose direct cause must be a SocketException. The && binds before the
        // surrounding ||.
        return (remoteException instanceof SocketException ||
                remoteException instanceof SocketTimeoutException ||
                remoteException instanceof NoSuchObjectException ||
                remoteException instanceof ConnectException ||
                remoteException instanceof ConnectIOException ||
                remoteException instanceof UnknownHostException ||
                remoteException instanceof MarshalException && (remoteException.getCause() instanceof SocketException) ||
                isCorbaRetryException(remoteException));
    }
    
    private boolean isCorbaRetryException(Exception remoteException) {
        if (remoteException instanceof SystemException) {
            // CORBA system exceptions that indicate a communication failure.
            return (remoteException instanceof COMM_FAILURE) || (remoteException instanceof INTERNAL) ||
                (remoteException instanceof TRANSIENT);
        } else {
            return false;
        }
    }
}
