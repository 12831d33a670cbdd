/*
 * getRemoteHandle caches the handle that the subclass builds in createRemoteHandle, using an
 * unlocked volatile read and a second check under mutex so concurrent callers build it only once.
 * Callers pass a caught exception to handleRetry, which clears the cached handle and rethrows it
 * as CMSServiceUnavailableException when isRetryException classifies it as a socket, RMI
 * connection or CORBA communication failure. Any other exception returns silently for the caller
 * to handle. Here connectionInitialized only chooses between first-connect and reconnect log
 * messages.
 */
package com.dorvavia.service.management.standard;

import com.dorvavia.service.cm.api.CMSServiceUnavailableException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.rmi.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

/**
 * A RemoteClient handles dropped connections and automatic reconnects for
 * remote proxies. The remote handle is created lazily and dropped when a
 * communication failure is detected, so that the next access reconnects.
 */
public abstract class LegacyRemoteClient
{
    private final static String CLASS = LegacyRemoteClient.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS);
    private final static String RETRY_MSG = "Connection failure";

    /**
     * The field is volatile so the unlocked read in getRemoteHandle sees a handle that another
     * thread published under mutex.
     */
    protected volatile Object remoteHandle;
    protected Object mutex = new Object();
    protected boolean connectionInitialized = false;

    public LegacyRemoteClient()
    {}

    public Object getRemoteHandle() throws CMSServiceUnavailableException
    {
        Object result = null;
        final boolean trace = logger.isLoggable(Level.FINER);
        final String FUNC = "getRemoteHandle";
        if (trace)
            logger.entering(CLASS, FUNC);

        try
        {
            result = remoteHandle;
            if (result == null)
            {
                synchronized (mutex)
                {
                    // The handle is checked again under the lock, because another thread may have
                    // built it while this one waited.
                    if (remoteHandle == null)
                    {
                        if (connectionInitialized)
                            logger.logp(Level.FINE, CLASS, FUNC,
                                    "Service was reset, trying re-connect");

                        // If createRemoteHandle throws, remoteHandle stays null and
                        // connectionInitialized is unchanged, so the next call simply tries again.
                        remoteHandle = createRemoteHandle();

                        if (connectionInitialized)
                            logger.logp(Level.FINE, CLASS, FUNC, "Reconnected to service");
                        else
                            connectionInitialized = true;
                    }
                    result = remoteHandle;
                }
            }
            return result;
        }
        finally
        {
            // This is called even when tracing was off on entry, though Logger.exiting itself only
            // records at FINER.
            logger.exiting(CLASS, FUNC, result);
        }
    }

    public abstract Object createRemoteHandle()
            throws CMSServiceUnavailableException;

    public void handleRetry(Exception e) throws CMSServiceUnavailableException
    {
        if (isRetryException(e))
        {
            String details = e.getMessage();
            // Some exceptions carry no message; toString at least supplies the class name.
            if (details == null)
                details = e.toString();
            logger.logp(Level.WARNING, CLASS, "handleRetry",
                    "Communication failure, resetting service (" + details + ")");
            dropRemoteHandle();
            throw new CMSServiceUnavailableException(
                    50300,
                    RETRY_MSG + ": " + details, e);
        }
    }

    public void dropRemoteHandle()
    {
        // The unlocked null test skips the lock when nothing is cached. Clearing under mutex means
        // a drop that arrives during a build waits and then clears the new handle.
        if (remoteHandle != null)
        {
            synchronized (mutex)
            {
                remoteHandle = null;
            }
        }
    }

    public boolean isRetryException(Exception e)
    {
        return e instanceof SocketException
                || e instanceof SocketTimeoutException
                || e instanceof NoSuchObjectException
                || e instanceof ConnectException
                || e instanceof ConnectIOException
                || e instanceof UnknownHostException
                || isCorbaRetryException(e);
    }

    private boolean isCorbaRetryException(Exception e)
    {
        // Only COMM_FAILURE, INTERNAL and TRANSIENT count; any other CORBA system exception is not
        // treated as a retry case.
        if (e instanceof SystemException)
        {
            return
                    e instanceof COMM_FAILURE ||
                            e instanceof INTERNAL ||
                            e instanceof TRANSIENT;
        }
        return false;
    }
}
