/*
 * Chooses between the catch-up and the no-op start/stop variant each time create is called.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.search.index.impl.catchup.CatchUpThreadFactory;

public class IndexServerStartStopFactory {
    private final RemoteIndexServer _indexServer;
    private final CatchUpThreadFactory _catchUpThreadFactory;
    
    public IndexServerStartStopFactory(RemoteIndexServer indexServer, CatchUpThreadFactory catchUpThreadFactory) {
        _indexServer = indexServer;
        _catchUpThreadFactory = catchUpThreadFactory;
    }
    
    public IndexServerStartStop create() throws Exception {
        // Catch-up is on unless the property is exactly "false". An unset property, "true" or
        // "FALSE" all pick catch-up, because equals is case-sensitive and never matches null.
        boolean catchUp = !"false".equals(System.getProperty("indexserver.catchUp"));

        if (!catchUp) {
            return new IndexServerStartStopImpl(_indexServer);
        } else {
            return new IndexServerStartStopCatchUp(_indexServer, _catchUpThreadFactory.create());
        }
    }
}
