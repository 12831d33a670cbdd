package com.dorvavia.statistics.client;

import com.dorvavia.statistics.application.Environment;
import com.dorvavia.statistics.thinclient.ServerUrl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * The URL of the statistics server's thin client service: tcp://host:port or an http URL of the
 * ThinClientServlet. The default is the local server's TCP port.
 */
@PublicApi
public class StatisticsServerUrl extends ServerUrl {
    public static final String DEFAULT_URL =
        "tcp://" + Environment.DEFAULT_HOST + ":" + Environment.DEFAULT_TCP_PORT;

    public StatisticsServerUrl() {
        super(DEFAULT_URL);
    }

    public StatisticsServerUrl(String url) throws IllegalArgumentException {
        super(url);
    }
}
