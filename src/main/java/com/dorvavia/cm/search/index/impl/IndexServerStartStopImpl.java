/*
 * Start and stop that do nothing, used when catch-up is disabled; the server passed in is ignored.
 */
package com.dorvavia.cm.search.index.impl;

public class IndexServerStartStopImpl implements IndexServerStartStop {
    public IndexServerStartStopImpl(RemoteIndexServer indexServer) {
        
    }
    
    public void start() throws Exception {
        
    }
    
    public void stop() throws Exception {
        
    }
}
