package com.dorvavia.siteengine.cache;

/**
 * Opaque holder of monitor objects.
 */
public interface MonitorProvider
{
    /**
     * Provide a monitor object that other threads asking for a monitor for a data
     * fetcher that describes the same object will be presented with the same
     * monitor object. This data fetcher can later go on to cache and/or fetch 
     * content that describes this object.
     *  
     */
    public Object getMonitor(DataFetcher dataFetcher);
}
