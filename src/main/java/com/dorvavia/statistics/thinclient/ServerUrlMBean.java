/*
 * Management interface that exposes only the server URL string, as a read-only attribute.
 */
package com.dorvavia.statistics.thinclient;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ServerUrlMBean {
    String getUrl();
}
