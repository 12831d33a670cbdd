package com.dorvavia.service.management.standard;

import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.management.StatusChangeListener;
import com.dorvavia.service.management.api.ContainedModule;
import com.dorvavia.service.management.api.ContainerServices;
import com.dorvavia.service.management.api.ModuleContainer;
import com.dorvavia.service.management.api.ModuleControl;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class that keeps an eye on a {@link ModuleContainer} that has been started,
 * and tries to reconnect it as soon as it discovers that its status is not realized.
 * First reconnect attempt is made shortly after start or status change, if that fails
 * a timer retries between reconnection attempts. The wait time is a constant 
 * decided when instantiating an instance of this class.
 */
public class ModuleContainerReconnector implements StatusChangeListener
{
    private final static String CLASS = ModuleContainerReconnector.class.getName();
    private final static Logger LOG = Logger.getLogger(CLASS);

    private final static int IGNORE_STATUS = -1;

    /**
     * Also used as the timer period, so it must be positive; Timer.schedule throws
     * IllegalArgumentException otherwise.
     */
    private final int backOffTime;
    private boolean isRunning = false;
    private boolean needsReconnect = false;
    private ModuleContainer moduleContainer = null;
    private Timer reconnector = null;
    /**
     * Weak so this object does not keep the creating class loader alive. Once that loader is
     * collected, the timer thread simply inherits the caller's loader.
     */
    private WeakReference classloader;

    /**
     * @param backOffTime Number of milliseconds to wait between reconnect attempts
     */
    public ModuleContainerReconnector(int backOffTime)
    {
        this.backOffTime = backOffTime;
        try
        {
            // Remember the creating context class loader, used when creating the timer thread.
            this.classloader = new WeakReference(Thread.currentThread().getContextClassLoader());
        }
        catch (SecurityException se)
        {
            LOG.logp(Level.WARNING, CLASS, "ModuleContainerReconnector", "Not allowed to getContextClassLoader(): "
                    + se);
            LOG.logp(Level.FINER, CLASS, "ModuleContainerReconnector", "Full stack trace", se);
        }
    }

    /*
     * Start monitoring the specified module container status. A reconnect timer
     * is started whenever the container's requested status is not realized.
     */
    public synchronized void start(final ModuleContainer moduleContainer)
    {
        if (!isRunning)
        {
            // Listeners are registered before the first check, so a status change in between still
            // reaches statusChange.
            this.moduleContainer = moduleContainer;
            moduleContainer.addStatusChangeListener(this);
            moduleContainer.addRequestedStatusChangeListener(this);

            // Run it once immidiately, to see.
            statusChange(IGNORE_STATUS);

            isRunning = true;
        }
        else
        {
            // A second start with another container only logs a warning; monitoring stays on the
            // first one.
            if (!(this.moduleContainer.equals(moduleContainer)))
            {
                warning("Already started monitoring another ModuleContainer");
            }
        }
    }

    /*
     * Start monitoring the specified module control status, wrapped in a
     * module container.
     */
    public void start(final ModuleControl moduleControl)
    {
        // Each call wraps the control in a new container object.
        ModuleContainer moduleContainer = new DummyModuleContainer(moduleControl);
        start(moduleContainer);
    }
    
    public synchronized void stop()
    {
        if (isRunning)
        {
            // Listeners are removed first so no callback can start a new timer after it has been
            // stopped. needsReconnect is cleared so a later start begins fresh.
            moduleContainer.removeStatusChangeListener(this);
            moduleContainer.removeRequestedStatusChangeListener(this);

            stopTimer();

            moduleContainer = null;
            needsReconnect = false;
            isRunning = false;

            config("ModuleContainerReconnector stopped");
        }
    }

    public synchronized boolean isRunning()
    {
        return isRunning;
    }

    public String getName()
    {
        return getClass().getName();
    }

    /**
     * The argument is ignored; the state is always re-read from the container. At most one timer
     * exists: it starts on the first unrealized status and is cancelled once the status is
     * realized.
     */
    public synchronized void statusChange(int ignore)
    {
        needsReconnect = !moduleContainer.isStatusRealized();

        if (needsReconnect && reconnector == null)
        {
            warning("Reconnect needed since status changed");
            startTimer();
        }
        else if (!needsReconnect && reconnector != null)
        {
            info("Reconnect no longer needed since status changed");
            stopTimer();
        }
    }

    public synchronized boolean getNeedsReconnect()
    {
        return needsReconnect;
    }

    public int getBackOffTimeMillis()
    {
        return this.backOffTime;
    }

    /*------------------------------
     * Internal implementation stuff
     */

    // To be run when needsReconnect == true
    private class Reconnect extends TimerTask
    {
        int attempt = 0;

        public void run()
        {
            // The count restarts with each new timer, since each one gets a fresh Reconnect.
            attempt++;

            // Indirectly update needsReconnect by trying to realize status, this will cause a callback
            // to statusChange() if the ModuleContainer reports successfull reconnect
            moduleContainer.realizeStatus();

            // realizeStatus may call statusChange on this thread. If the status became realized,
            // that callback has already cleared needsReconnect and cancelled the timer, which
            // makes this the last run.
            if (needsReconnect)
            {
                info("Reconnect attempt " + attempt + " failed");
            }
            else
            {
                info("Reconnect succeeded on attempt " + attempt);
            }
        }
    }

    private void startTimer()
    {
        if (reconnector != null)
        {
            throw new IllegalStateException("Trying to start timer with another timer already running");
        }

        // A new Timer thread inherits its creator's context class loader, so the remembered loader
        // is set around construction and the caller's loader is restored afterwards.
        ClassLoader oldLoader = setLoader();
        try
        {
            reconnector = new Timer(true); // value == true -> executing thread is deamon
            // First attempt after at most 250 ms, following attempts separated by backOffTime
            reconnector.schedule(new Reconnect(), Math.min(250, backOffTime), backOffTime);
        }
        finally
        {
            resetLoader(oldLoader);
        }
    }

    private void stopTimer()
    {
        if (reconnector != null)
        {
            // A cancelled Timer cannot be reused, so the reference is cleared and startTimer
            // builds a new one.
            reconnector.cancel();
            reconnector = null;
        }
    }

    /**
     * Returns the previous loader only if it was replaced; null means nothing changed, and
     * resetLoader then does nothing.
     */
    private ClassLoader setLoader()
    {
        ClassLoader loader = (ClassLoader) classloader.get();
        if (loader != null)
        {
            try
            {
                ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(loader);
                return oldLoader;
            }
            catch (SecurityException e)
            {
                LOG.logp(Level.FINER, CLASS, "setLoader", "Not allowed to setContextClassLoader()", e);
            }
        }
        return null;
    }

    private void resetLoader(ClassLoader loader)
    {
        if (loader != null)
        {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    protected void warning(String message)
    {
        LOG.warning(message);
    }

    protected void info(String message)
    {
        LOG.info(message);
    }

    protected void config(String message)
    {
        LOG.config(message);
    }
    
    /**
     * Wrapping a {@link ModuleControl} in a dummy {@link ModuleContainer} implementation.
     */
    private static class DummyModuleContainer implements ModuleContainer
    {
        /** Wrapped module control */
        private final ModuleControl _moduleControl;

        public DummyModuleContainer(ModuleControl moduleControl)
        {
            _moduleControl = moduleControl;
        }

        public int getStatusCode()
        {
            return _moduleControl.getStatusCode();
        }

        public boolean isConnected()
        {
            return _moduleControl.isConnected();
        }

        public boolean isServing()
        {
            return _moduleControl.isServing();
        }
        
        public int connect()
        {
            return _moduleControl.connect();
        }

        public int disconnect()
        {
            return _moduleControl.disconnect();
        }

        public int startServing()
        {
            return _moduleControl.startServing();
        }

        public int stopServing()
        {
            return _moduleControl.stopServing();
        }

        public boolean needsConnectToServe()
        {
            return _moduleControl.needsConnectToServe();
        }

        public void addStatusChangeListener(StatusChangeListener listener)
        {
            _moduleControl.addStatusChangeListener(listener);
        }

        public boolean removeStatusChangeListener(StatusChangeListener listener)
        {
            return _moduleControl.removeStatusChangeListener(listener);
        }

        //-----------------------------------------------------
        // ModuleContainer methods

        public ModuleControl getModuleControl()
        {
            return _moduleControl;
        }

        public int getRequestedStatusCode()
        {
            // Always request connected and serving
            return 257;
        }

        /**
         * Connects first if needed, then starts serving only if the control needs no connection or
         * the status returned by connect shows connected. Returns the last status obtained.
         */
        public int realizeStatus()
        {
            int result = getStatusCode();
            if (ModuleStatusUtil.needsConnect(this))
            {
                result = _moduleControl.connect();
            }
            boolean connectToServe = _moduleControl.needsConnectToServe();
            if ((!connectToServe || ModuleStatusUtil.isConnected(result)) && ModuleStatusUtil.needsStartServing(this))
            {
                result = _moduleControl.startServing();
            }
            return result;
        }

        public boolean isStatusRealized()
        {
            return (!ModuleStatusUtil.needsConnect(this) && !ModuleStatusUtil.needsStartServing(this));
        }

        public StandardManagedBeanName getManagedBeanName()
        {
            return null;
        }

        public String getName()
        {
            return null;
        }

        public void setName(String name)
        {
        }

        public void addRequestedStatusChangeListener(StatusChangeListener listener)
        {
            // The requested status never changes, so no listeners are kept.
        }

        public boolean removeRequestedStatusChangeListener(StatusChangeListener listener)
        {
            return false;
        }

        public void initContainer(StandardManagedBeanName standardManagedBeanName, ContainerServices contServ)
        {
        }

        public void destroyContainer()
        {
        }
        
        //-----------------------------------------------------
        // Identity

        public ContainedModule getContainedModule()
        {
            return null;
        }

        public int hashCode()
        {
            return _moduleControl.hashCode();
        }

        public boolean equals(Object other)
        {
            return _moduleControl.equals(other);
        }
    }
}
