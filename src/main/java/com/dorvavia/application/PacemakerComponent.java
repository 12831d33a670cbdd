/*
 * Application component that, when enabled, runs a single daemon thread to call the application's
 * triggerHeartbeat periodically while the component is serving. Settings can only be replaced
 * while the component is in its new state. doInit registers them as a managed bean and schedules
 * the heartbeat, and doDestroy shuts the executor down. The connect and serving transitions only
 * record state, and serving does not require a connection.
 */
package com.dorvavia.application;

import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.common.lang.ClassUtil;
import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.management.DetailLevel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @see PacemakerSettings for more information.
 */
public class PacemakerComponent extends ApplicationComponentImpl implements ApplicationComponent {

    public static final String DEFAULT_MODULE_NAME = "cm";

    public static final String DEFAULT_COMPONENT_NAME = "pacemaker";

    /**
     * Evaluates to "cm_pacemaker"; the char '_' is appended as a character because the left
     * operand is a String.
     */
    public static final String DEFAULT_COMPOUND_NAME =
        DEFAULT_MODULE_NAME + '_' + DEFAULT_COMPONENT_NAME;

    /**
     * Milliseconds before the first heartbeat runs, in both fixed-rate and fixed-delay modes.
     */
    public static final long DEFAULT_INITIAL_DELAY = 1000L;

    private static final long WAIT_FOR_SHUTDOWN_TIMEOUT = 5000L;

    private static final Logger LOG = LogUtil.getLog();

    volatile boolean _initialized;

    volatile boolean _destroyed;

    /**
     * Starts with default settings, so a component that never receives setPacemakerSettings still
     * initializes.
     */
    private PacemakerSettings _settings = new PacemakerSettings();

    private ScheduledExecutorService _executor;

    public PacemakerComponent() {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME, "");
    }

    protected PacemakerComponent(String moduleName,
                                 String componentName,
                                 String controlDescription)
            throws IllegalArgumentException {

        super(moduleName, componentName, controlDescription);
    }

    /**
     * Stores a copy, so later changes to the caller's object do not affect the component.
     * ensureStateNew rejects the call once the component has left the new state.
     */
    public void setPacemakerSettings(PacemakerSettings settings)
            throws IllegalArgumentException, IllegalApplicationStateException {
        ConfigUtil.checkNotNullParam(settings, "pacemakerSettings");
        synchronized (getStateChangeMutex()) {
            ensureStateNew("pacemakerSettings");
            _settings = new PacemakerSettings(settings);
            LOG.config("pacemakerSettings = '" + settings + "'");
        }
    }

    public PacemakerSettings getPacemakerSettings() {
        // Returns a copy, so callers cannot change the live settings through the result.
        return new PacemakerSettings(_settings);
    }

    private void destroyExecutor() {
        try {
            _executor.shutdown();
            // Waits at most 5000 ms for a running heartbeat to finish. If the timeout passes, the
            // method moves on without forcing termination.
            _executor.awaitTermination(WAIT_FOR_SHUTDOWN_TIMEOUT,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait falls back to an immediate shutdown that cancels the pending
            // heartbeat.
            _executor.shutdownNow();
        }

        // Clearing the field lets doDestroy skip the shutdown on a later call.
        _executor = null;
    }

    @Override
    public void readConnectionProperties(ConnectionProperties connectionProperties) {
        // no connection properties
    }

    @Override
    protected void doInit() throws InitFailedException {
        // Register the settings as a managed bean
        Class beanClass = _settings.getClass();
        String className = ClassUtil.getClassNameWithoutPackage(beanClass);
        // Registers the live settings object, not a copy, with CONFIG detail level and the class
        // name without its package.
        addManagedBean(new StandardDescriptiveManagedBean(
                null, _settings, DetailLevel.CONFIG, null, className));

        if (_settings.isEnabled()) {
            // Create a Runnable instance which will call triggerHeartbeat of
            // the Application while serving. Failures are logged and rethrown.
            Runnable heartbeatRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The schedule keeps running while the component is not serving; each run
                        // simply does nothing in that case.
                        if (isServing()) {
                            _application.triggerHeartbeat();
                        }
                    } catch (RuntimeException e) {
                        LOG.log(Level.SEVERE, "Application heartbeat flatline! Critical application error!", e);
                        // A task that throws is not run again by a ScheduledExecutorService, so a
                        // single failure stops all later heartbeats after this log entry.
                        throw e;
                    } catch (Error e) {
                        LOG.log(Level.SEVERE, "Application heartbeat flatline! Critical application error!", e);
                        throw e;
                    }
                }
            };

            // Set up a single daemon thread executor for the heartbeat
            try {

                final boolean isFixedRate = _settings.isFixedRate();
                // The settings interval is in seconds and is converted to whole milliseconds; for
                // example, 2.5 becomes 2500 and 0.0004 truncates to 0.
                final long interval =
                    (long)(_settings.getInterval() * 1000.0d);

                ThreadFactory threadFactory = new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread =
                            new DorvaviaThread(r, "Heartbeat Thread");

                        // A daemon thread lets the JVM exit even while the heartbeat is still
                        // scheduled.
                        thread.setDaemon(true);

                        return thread;
                    }
                };

                _executor = Executors.newSingleThreadScheduledExecutor(threadFactory);

                if (isFixedRate) {
                    // Fixed rate: runs are timed from the start of the schedule, so a slow
                    // heartbeat can be followed at once by the next run.
                    _executor.scheduleAtFixedRate(heartbeatRunnable, DEFAULT_INITIAL_DELAY, interval, TimeUnit.MILLISECONDS);
                } else {
                    // Fixed delay: each gap is measured from the end of the previous run.
                    _executor.scheduleWithFixedDelay(heartbeatRunnable, DEFAULT_INITIAL_DELAY, interval, TimeUnit.MILLISECONDS);
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Unable to get hold of the workmanager!", ex);
            }
        }
    }

    @Override
    protected void doDestroy() {
        // _executor stays null when the heartbeat was disabled or when setup failed, so there is
        // nothing to stop.
        if (_executor != null) {
            destroyExecutor();
        }

    }

    @Override
    protected void doStartServing() {
        setServing();
    }

    @Override
    protected void doStopServing() {
        setNotServing();
    }

    @Override
    protected void doConnect() throws Exception {
        setConnected();
    }

    @Override
    protected void doDisconnect() {
        setDisconnected();
    }

    @Override
    protected boolean needConnectToServe() {
        // False lets the component start serving without connecting first.
        return false;
    }

    @Override
    public ApplicationComponentControl getServiceControl() {
        // The component acts as its own control object.
        return this;
    }
}
