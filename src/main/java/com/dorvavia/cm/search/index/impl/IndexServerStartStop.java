/*
 * Lifecycle pair that starts and stops index server work; both methods may throw any exception.
 */
package com.dorvavia.cm.search.index.impl;

public interface IndexServerStartStop {
    void start() throws Exception;

    void stop() throws Exception; 
}
