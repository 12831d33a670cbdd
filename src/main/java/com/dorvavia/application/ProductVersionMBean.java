package com.dorvavia.application;

/**
 * Management bean that exposes the product version.
 * 
 *
 */
public interface ProductVersionMBean {
    /**
     * Seen over JMX as the read-only attribute ProductVersion.
     */
    String getProductVersion();

}
