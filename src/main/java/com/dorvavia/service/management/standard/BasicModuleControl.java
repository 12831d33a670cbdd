/*
 * Drives a module's connect and serving status through a set of transition callbacks. Each of the
 * four operations calls the matching hook, sets the status bit only when that hook returns true,
 * and returns the resulting status code. A false result or a thrown exception is logged as a
 * warning and leaves the status unchanged. When a connection is required, startServing first calls
 * connect, and a successful disconnect also calls stopServing.
 */
package com.dorvavia.service.management.standard;

import com.dorvavia.service.management.api.ModuleControlStatusTransitionCallbacks;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of {@link ModuleControlMBean} base on an implementation of
 * {@link ModuleControlStatusTransitionCallbacks}.
 */
public class BasicModuleControl extends AbstractModuleControl
{
    private final static String CLASS = BasicModuleControl.class.getName();
    private final static Logger LOG = Logger.getLogger(CLASS);

    public final static boolean DEFAULT_CONNECTION_REQUIRED = true;
    // connected and serving
    public final static int DEFAULT_INITIAL_STATUS = 257;
    public final static ModuleControlStatusTransitionCallbacks DEFAULT_CALLBACKS = null;

    final protected boolean _connectionRequired;
    final protected ModuleControlStatusTransitionCallbacks _callbacks;

    public BasicModuleControl()
    {
        this(DEFAULT_CONNECTION_REQUIRED, DEFAULT_INITIAL_STATUS, DEFAULT_CALLBACKS);
    }

    public BasicModuleControl(ModuleControlStatusTransitionCallbacks callbacks)
    {
        this(DEFAULT_CONNECTION_REQUIRED, DEFAULT_INITIAL_STATUS, callbacks);
    }
    
    public BasicModuleControl(boolean connectionRequired, int initialStatus)
    {
        this(connectionRequired, initialStatus, DEFAULT_CALLBACKS);
    }
 
    public BasicModuleControl(boolean connectionRequired,
            int initialStatus,
            ModuleControlStatusTransitionCallbacks callbacks)
    {
        super(initialStatus);
        _connectionRequired = connectionRequired;
        // A null callback object is replaced with BasicModuleControlStatusTransitionCallbacks,
        // whose hooks all return true, so _callbacks is never null and every transition then
        // succeeds.
        _callbacks = (callbacks != null) ? callbacks : new BasicModuleControlStatusTransitionCallbacks();
    }

    public int connect()
    {
        // The level is checked once so the entering and exiting trace records are both written or
        // both skipped, even if the level changes during the call.
        final boolean trace = LOG.isLoggable(Level.FINER);
        final String FUNC = "connect";
        if (trace)
            LOG.entering(CLASS, FUNC);

        try
        {
            // It starts false so that an exception from onConnect leaves the status untouched,
            // exactly like a false return.
            boolean success = false;
            try
            {
                success = _callbacks.onConnect();
                if (!success)
                    LOG.logp(Level.WARNING, CLASS, FUNC, "onConnect() returned false");
            }
            catch (Exception e)
            {
                LOG.logp(Level.WARNING, CLASS, FUNC,
                        "Connect failed due to an exception in onConnect(): " + e);
                // The full stack trace is only logged at FINE; the warning above carries just the
                // exception's string form.
                LOG.logp(Level.FINE, CLASS, FUNC, "Full stack trace", e);
            }
            if (success)
                setConnected(true);
            // The status code is returned on both success and failure, so callers test the
            // connected bit (0x001) to learn the outcome.
            return getStatusCode();
        }
        finally
        {
            if (trace)
                LOG.exiting(CLASS, FUNC, new Integer(getStatusCode()));
        }
    }

    public int disconnect()
    {
        final boolean trace = LOG.isLoggable(Level.FINER);
        final String FUNC = "disconnect";
        if (trace)
            LOG.entering(CLASS, FUNC);

        try
        {
            boolean success = false;
            try
            {
                success = _callbacks.onDisconnect();
                if (!success)
                    LOG.logp(Level.WARNING, CLASS, FUNC, "onDisconnect() returned false");
            }
            catch (Exception e)
            {
                LOG.logp(Level.WARNING, CLASS, FUNC,
                        "Disconnect failed due to an exception in onDisconnect(): " + e);
                LOG.logp(Level.FINE, CLASS, FUNC, "Full stack trace", e);
            }
            if (success)
            {
                setConnected(false);
                // This runs only after a successful disconnect. stopServing then calls its own
                // hook, and if that hook fails, the module ends disconnected but still marked as
                // serving.
                if (needsConnectToServe())
                    stopServing();
            }
            return getStatusCode();
        }
        finally
        {
            if (trace)
                LOG.exiting(CLASS, FUNC, new Integer(getStatusCode()));
        }
    }

    public int startServing()
    {
        final boolean trace = LOG.isLoggable(Level.FINER);
        final String FUNC = "startServing";
        if (trace)
            LOG.entering(CLASS, FUNC);

        try
        {
            // If possible, make sure we have a connection first.
            if (needsConnectToServe())
                connect();

            // connect's return value is not checked here, so onStartServing runs even when the
            // connect attempt left the module disconnected.
            boolean success = false;
            try
            {
                success = _callbacks.onStartServing();
                if (!success)
                    LOG.logp(Level.WARNING, CLASS, FUNC, "onStartServing() returned false");
            }
            catch (Exception e)
            {
                LOG.logp(Level.WARNING, CLASS, FUNC,
                        "Failed to start serving due to an exception in onStartServing(): " + e);
                LOG.logp(Level.FINE, CLASS, FUNC, "Full stack trace", e);
            }

            if (success)
                setServing(true);
            return getStatusCode();
        }
        finally
        {
            if (trace)
                LOG.exiting(CLASS, FUNC, new Integer(getStatusCode()));
        }
    }

    public int stopServing()
    {
        final boolean trace = LOG.isLoggable(Level.FINER);
        final String FUNC = "stopServing";
        if (trace)
            LOG.entering(CLASS, FUNC);

        try
        {
            boolean success = false;
            try
            {
                success = _callbacks.onStopServing();
                if (!success)
                    LOG.logp(Level.WARNING, CLASS, FUNC, "onStopServing() returned false");
            }
            catch (Exception e)
            {
                LOG.logp(Level.WARNING, CLASS, FUNC,
                        "Failed to stop serving due to an exception in onStopServing(): " + e);
                LOG.logp(Level.FINE, CLASS, FUNC, "Full stack trace", e);
            }
            if (success)
                setServing(false);
            return getStatusCode();
        }
        finally
        {
            if (trace)
                LOG.exiting(CLASS, FUNC, new Integer(getStatusCode()));
        }
    }

    /**
     * This returns the constructor flag, which decides whether disconnect also stops serving and
     * whether startServing connects first.
     */
    public boolean needsConnectToServe()
    {
        return _connectionRequired;
    }
}
