/*
 * Builds Apache Commons HttpClient instances, each on its own pooled connection manager, and
 * records every manager so shutdownCreatedConnectionManagers can close them all at once. The
 * recorded set is the only shared state and is locked on itself.
 */
package com.dorvavia.common.net;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * A static factory for HTTP clients.
 */
public class HttpClientFactory {

    private static final HttpClientFactory SINGLETON = new HttpClientFactory();

    public static HttpClientFactory getInstance() {
        return SINGLETON;
    }

    /**
     * Grows by one per created client and is emptied only on shutdown; access is synchronized on
     * the set because clients may be created from several threads.
     */
    private final Set<MultiThreadedHttpConnectionManager> createdManagers =
            new HashSet<MultiThreadedHttpConnectionManager>();

    HttpClientFactory() {
    }

    public HttpClient createHttpClientForSingleHost(int maximumConnections) {
        HttpClient httpClient = new HttpClient();

        HttpClientParams httpClientParams = new HttpClientParams();
        // Don't retry failed requests.
        httpClientParams.setParameter(HttpClientParams.RETRY_HANDLER,
                new DefaultHttpMethodRetryHandler(0, false));
        // Waits at most 10000 ms for a free pooled connection before the request fails.
        httpClientParams.setConnectionManagerTimeout(10000);
        httpClient.setParams(httpClientParams);

        HttpConnectionManagerParams connectionManagerParams = new HttpConnectionManagerParams();
        connectionManagerParams.setSoTimeout(60000);
        connectionManagerParams.setConnectionTimeout(60000);
        // Total and per-host limits are equal, so one host can use the whole pool: with 5, a sixth
        // concurrent request waits for one of the five to be released.
        connectionManagerParams.setMaxTotalConnections(maximumConnections);
        connectionManagerParams.setDefaultMaxConnectionsPerHost(maximumConnections);
        MultiThreadedHttpConnectionManager httpConnectionManager =
                createConnectionManager(connectionManagerParams);

        synchronized (createdManagers) {
            createdManagers.add(httpConnectionManager);
        }

        httpClient.setHttpConnectionManager(httpConnectionManager);

        return httpClient;
    }

    /**
     * Shuts down all connection managers created by this factory.
     */
    public void shutdownCreatedConnectionManagers() {
        synchronized (createdManagers) {
            for (MultiThreadedHttpConnectionManager manager : createdManagers) {
                manager.shutdown();
            }

            // Clients built earlier keep their shut-down managers; only clients created afterwards
            // get working pools.
            createdManagers.clear();
        }
    }

    /**
     * Package-visible and non-final, so a subclass in this package can supply another manager,
     * which is then registered and shut down like the others.
     */
    MultiThreadedHttpConnectionManager createConnectionManager(HttpConnectionManagerParams params) {
        MultiThreadedHttpConnectionManager httpConnectionManager = new MultiThreadedHttpConnectionManager();
        httpConnectionManager.setParams(params);

        return httpConnectionManager;
    }
}
