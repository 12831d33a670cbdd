/*
 * Thin-client type for the statistics server URL. Both constructors and clone delegate to the
 * client StatisticsServerUrl, and clone is redeclared public here.
 */
package com.dorvavia.statistics.thinclient;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class StatisticsServerUrl extends com.dorvavia.statistics.client.StatisticsServerUrl implements Cloneable {

    public StatisticsServerUrl() {
        super();
    }

    public StatisticsServerUrl(String url) throws IllegalArgumentException {
        super(url);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
