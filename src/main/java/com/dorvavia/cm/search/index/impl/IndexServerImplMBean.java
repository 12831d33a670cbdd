/*
 * Management interface for the index server. It rebuilds and reindexes named indexes, binds and
 * unbinds remote searchables and search services, takes index triggers either queued or handled at
 * once, and pauses and resumes work, on top of the PEAR application operations.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.pear.PEARApplicationMBean;

public interface IndexServerImplMBean extends PEARApplicationMBean {
    void rebuild(String indexName, boolean polishTheIndex);

    void rebuild(String indexName);

    void offlineReindexUntil(String indexName);

    void reindex(String... indexName);

    void updateRemoteSearchable(String name);

    void unbindRemoteSearchable(String name);

    String[] getIndexNames();

    void queueTrigger(Object trigger);

    void indexTrigger(Object trigger);

    void indexQueuedTriggers();

    long getProcessedTriggers();

    void rebindSearchService(String name);

    void unbindSearchService(String name);

    String listRegistry();

    void pause();

    void resume();

    boolean isPaused();
}
