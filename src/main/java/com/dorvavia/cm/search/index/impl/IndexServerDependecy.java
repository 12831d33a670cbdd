/*
 * Holds the collaborators an index server needs in public fields and fills them in
 * setupDependencies, using the CmClient and the owning IndexServerImpl. The method changes this
 * instance and returns it, so a caller can chain it right after construction.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.changes.CMChangesProvider;
import com.dorvavia.cm.changes.CMChangesProviderSE;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.search.SearchServiceLocator;
import com.dorvavia.cm.search.index.builder.DocumentBuilder;
import com.dorvavia.common.cache.ObjectProvider;

import java.util.Calendar;

public class IndexServerDependecy {

    public CMServer cmServer;
    public ObjectProvider<Calendar> cmServerTimeProvider;
    public DateQueryFactory fieldCommitTimeDateQueryFactory;
    public CMChangesProvider changesProviderOldestFirst;
    public QueueContentsForIndexing queueContentsForIndexing;
    public SearchServiceLocator searchServiceLocator;
    public DocumentBuilder systemDocumentBuilder;
    
    /**
     * Until this runs, every field is null. Later fields reuse the CM server read first.
     */
    public IndexServerDependecy setupDependencies(IndexServerImpl indexServer, CmClient cmClient) {
        IndexServerDependecy dep = this;
        
        dep.cmServer = cmClient.getCMServer();
        dep.cmServerTimeProvider = new CmServerTimeProvider(cmClient);

        // 2 selects oldest-first ordering of changes
        dep.changesProviderOldestFirst = new CMChangesProviderSE(
                        dep.cmServer, 2);

        dep.queueContentsForIndexing = new QueueContentsForIndexing(indexServer);

        dep.searchServiceLocator =
                new SearchServiceLocatorFromIndexServer(indexServer);

        dep.systemDocumentBuilder = new SystemDocumentBuilderFactory().create();

        return this;
    }

}
