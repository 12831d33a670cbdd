/*
 * Servlet filter that makes an Application trigger its heartbeat at a configured interval, either
 * from its own scheduler thread or from incoming request threads. init looks the application up in
 * the servlet context and reads the schedule type, the interval in seconds and the thread mode
 * from filter init parameters. It then sets at most one of _executor or _requestExecutor. doFilter
 * runs the request-driven heartbeat before forwarding each request, and destroy stops the
 * scheduler thread.
 */
package com.dorvavia.application.servlet;

import com.dorvavia.application.Application;
import com.dorvavia.common.concurrent.RunLockRunnable;
import com.dorvavia.common.concurrent.SynchronizeOnFirstRunLock;
import com.dorvavia.common.concurrent.TimedSingleThreadedRunLock;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A filter that triggers a heartbeat for a dorvavia application. If the init parameter
 * 'heartbeat.startThread' is set to true, the filter starts a single threaded executor
 * that triggers the heartbeat.
 * <p>
 * Otherwise the heartbeat is triggered from the request thread, at most once per
 * configured interval.
 */
@PublicApi
public class ApplicationHeartbeatFilter implements Filter
{
    private static final Logger LOG = LogUtil.getLog();

    public static final String HEARTBEAT_START_THREAD_CFG = "heartbeat.startThread";

    public static final String HEARTBEAT_INTERVAL_CFG = "heartbeat.interval";

    public static final String HEARTBEAT_SCHEDULETYPE_CFG = "heartbeat.scheduleType";

    public static final String HEARTBEAT_FIXED_RATE_CFG = "fixedRate";

    public static final String HEARTBEAT_FIXED_DELAY_CFG = "fixedDelay";

    /**
     * In milliseconds; it is returned unconverted when heartbeat.interval is absent or unparsable,
     * unlike configured values, which are given in seconds.
     */
    public static final long DEFAULT_HEARTBEAT_INTERVAL = 1000;

    /**
     * Milliseconds destroy waits for a running heartbeat after shutdown.
     */
    private static final long WAIT_FOR_SHUTDOWN_TIMEOUT = 5000;

    /**
     * Set only in thread mode; null otherwise, which makes destroy do nothing.
     */
    private ScheduledExecutorService _executor;

    /**
     * Set only in request mode; doFilter calls it on every request, and it wraps the heartbeat
     * together with the two run locks built in init.
     */
    private Runnable _requestExecutor;

    public synchronized void init(FilterConfig config)
        throws ServletException
    {
        ServletContext sc = config.getServletContext();

        // A null result disables the filter; getApplication explains when that happens.
        final Application application = ApplicationHeartbeatFilter.this.getApplication(sc);

        // Without an application there is nothing to beat; requests pass straight through.
        if (application == null) {
            LOG.warning("No application in context, heartbeat disabled.");
            return;
        }

        String timerTypeString = config.getInitParameter(
                HEARTBEAT_SCHEDULETYPE_CFG);

        TimedSingleThreadedRunLock.TimerType timerType;

        // Matching is exact and case-sensitive: 'fixedRate' selects fixed rate, 'fixedDelay' or no
        // parameter selects fixed delay, and a value such as 'FixedRate' fails init with
        // IllegalArgumentException.
        if (HEARTBEAT_FIXED_RATE_CFG.equals(timerTypeString)) {
            timerType = TimedSingleThreadedRunLock.TimerType.FIXED_RATE;
        }

        else if (HEARTBEAT_FIXED_DELAY_CFG.equals(timerTypeString)
                || timerTypeString == null) {
            timerType = TimedSingleThreadedRunLock.TimerType.FIXED_DELAY;
        }

        else {
            throw new IllegalArgumentException("Unknown timer type '" +
                    timerTypeString + "'");
        }

        long interval = getTimeConfigValue(config, HEARTBEAT_INTERVAL_CFG,
                DEFAULT_HEARTBEAT_INTERVAL);

        // Also catches tiny second values that truncate to zero, e.g. '0.0004' gives 0.4 ms, which
        // the cast turns into 0.
        if (interval <= 0) {
            throw new IllegalArgumentException(HEARTBEAT_INTERVAL_CFG +
                    " must be > 0");
        }

        /** Run the heartbeat as ST from schedule executor. */
        Runnable heartbeatRunnable = new Runnable()
        {
            public void run()
            {
                application.triggerHeartbeat();
            }
        };

        // Boolean.valueOf yields true only for 'true' in any letter case, so a missing or
        // different value selects request mode.
        String startThreadStr = config.getInitParameter(HEARTBEAT_START_THREAD_CFG);

        /** Run a ScheduledExecutor with just one thread. */
        boolean startThread = Boolean.valueOf(startThreadStr);

        if (startThread) {
            try {
                _executor = Executors.newSingleThreadScheduledExecutor();

                /** Use the executor to trigger the ST runnable. */
                if (timerType == TimedSingleThreadedRunLock.TimerType.FIXED_RATE) {
                    // An initial delay of 0 fires the first heartbeat at once; fixed rate spaces
                    // the starts of runs, while fixed delay counts from the end of one run to the
                    // next start.
                    _executor.scheduleAtFixedRate(heartbeatRunnable, 0,
                                                  interval,
                                                  TimeUnit.MILLISECONDS);
                } else {
                    _executor.scheduleWithFixedDelay(heartbeatRunnable, 0,
                            interval, TimeUnit.MILLISECONDS);
                }
            } catch (Exception ex) {
                // Failures are logged, not thrown, so init still completes; _executor stays null
                // only if creating it failed.
                LOG.log(Level.SEVERE, "Unable to get hold of the workmanager!",
                            ex);
            }

            LOG.info("Heartbeat thread started for Application '" +
                        application.getName() + "'.");
        }

        else
        /** Do Heartbeat in request thread. */
       {
            // The timed lock gets the same schedule type and interval that thread mode would use,
            // so request traffic drives the heartbeat instead of a dedicated thread.
            _requestExecutor = new RunLockRunnable(heartbeatRunnable, true,
                                                   new
                    SynchronizeOnFirstRunLock(),
                    new TimedSingleThreadedRunLock(timerType,
                                                   interval));
        }
    }

    /**
     * Reads an init parameter given in seconds and returns it in milliseconds.
     */
    private long getTimeConfigValue(FilterConfig config,
                                    String initParameterName,
                                    long defaultValue)
    {
        String initParameter = config.getInitParameter(initParameterName);

        if (initParameter == null) {
            return defaultValue;
        }

        try {
            // Fractions are allowed and the product truncates toward zero: '2.5' gives 2500 ms and
            // '0.0015' gives 1 ms.
            return (long) (Double.parseDouble(initParameter) * 1000);
        } catch (NumberFormatException e) {
            // A non-numeric value falls back to the default instead of failing init.
            LOG.warning("Could not read parameter " +
                             initParameterName +
                             ". Not a valid double. Using default value.");

            return defaultValue;
        }
    }

    /**
     * Protected and called through this, so a subclass can override it. It returns null only when
     * the p.applicationName context parameter is missing, and throws ServletException when a name
     * is set but nothing is stored under it.
     */
    protected Application getApplication(ServletContext sc)
            throws ServletException
    {
        Application application = null;

        try {
            application = ApplicationServletUtil.getApplication(sc);

            if (application == null) {
                throw new ServletException(
                        "Application not present in context " +
                                "under name '" +
                                ApplicationServletUtil.getApplicationName(sc) +
                                "'.");
            }
        } catch (ApplicationNameNotFoundException e) {
            // Intentionally left blank.
        }

        return application;
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain)
        throws IOException, ServletException
    {
        // The chain call sits in finally, so the request is forwarded even when the heartbeat
        // throws; that exception still propagates afterwards unless the chain itself throws.
        try {
            if (_requestExecutor != null) {
                _requestExecutor.run();
            }
        } finally {
            chain.doFilter(request, response);
        }
    }

    public void destroy()
    {
        // Null in request mode, after a failed executor creation, or after an earlier destroy.
        if (_executor != null) {
            destroyExecutor();
        }
    }

    private void destroyExecutor()
    {
        try {
            _executor.shutdown();
            // Waits at most 5 s for a running heartbeat; an interruption forces shutdownNow, while
            // a plain timeout just moves on.
            _executor.awaitTermination(WAIT_FOR_SHUTDOWN_TIMEOUT,
                                   TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            _executor.shutdownNow();
        }

        // Clearing the field makes a repeated destroy do nothing.
        _executor = null;
    }
}
