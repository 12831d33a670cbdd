/*
 * Holds one process-wide MetricsReporterServer, which is created lazily on the first request and
 * can be shut down on demand. Both methods synchronize on the class, so concurrent first calls
 * share a single instance.
 */
package com.dorvavia.metrics;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.metrics.impl.DummyMetricsReporterServer;
import com.dorvavia.metrics.impl.StatisticsMetricsReporterServer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class manages the static instance of a MetricsReporterServer.
 */
public class MetricsReporterServerManager
{
    private static final Logger LOG = LogUtil.getLog();

    private MetricsReporterServerManager ()
    { }

    private static MetricsReporterServer _server;

    public static synchronized MetricsReporterServer getMetricsReporterServer ()
    {
        if (_server != null) {
            return _server;
        }

        try {
            _server = new StatisticsMetricsReporterServer();
            ((StatisticsMetricsReporterServer) _server).start();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "The metrics service could not be initialized. No metrics data will be available", e);
            _server = new DummyMetricsReporterServer();
        }

        return _server;
    }

    public static synchronized void stopMetricsReporterServer() {
        // Only a StatisticsMetricsReporterServer is shut down. With a dummy server, or with no
        // server created yet, this does nothing, and _server is not cleared.
        if (_server instanceof StatisticsMetricsReporterServer) {
            ((StatisticsMetricsReporterServer) _server).shutdown();
        }
    }
}
