/*
 * Stops process-wide background workers so they do not keep the JVM running. It stops the timeout
 * cache's check timer, then the metrics reporter server, and then shuts down the connection
 * managers that HttpClientFactory created. The HTTP step runs only when Commons HttpClient can be
 * loaded.
 */
package com.dorvavia.application;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.common.net.HttpClientFactory;
import com.dorvavia.metrics.MetricsReporterServerManager;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.TimeoutCache;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that stops all legacy daemon threads that might keep the JVM from terminating.
 * 
 */
@PublicApi
public class LegacyDaemonThreadsStopper {
    public static final Logger LOG = LogUtil.getLog();

    public static void stopStaticDaemons() {
        // These two stops run unconditionally, before the class-path check below can return early.
        TimeoutCache.stopCheckTimer();

        MetricsReporterServerManager.stopMetricsReporterServer();
        
        try {
            // Loading this class only tests whether Commons HttpClient is available; the Class
            // object is discarded.
            Class.forName("org.apache.commons.httpclient.MultiThreadedHttpConnectionManager");
        } catch (ClassNotFoundException e) {
            LOG.log(Level.FINE, "Not stopping http clients because HTTPClient is not on class path");
            // Without the library there are no connection managers to shut down, so the method
            // ends after a FINE log entry.
            return;
        }

        HttpClientFactory.getInstance().shutdownCreatedConnectionManagers();
    }
}
