/*
 * Builds a CatchUpMultipleIndexService over every index name the search service locator reports.
 * Each name is paired with its remote search service and turned into an IndexInfo that uses the
 * shared server time provider, so the catch-up service can read each index's latest commit time.
 */
package com.dorvavia.cm.search.index.impl.catchup;

import com.dorvavia.cm.search.index.impl.IndexInfo;
import com.dorvavia.cm.search.index.impl.IndexInfoFactory;
import com.dorvavia.cm.search.index.impl.IndexServerDependecy;
import com.dorvavia.cm.search.index.search.RemoteSearchService;

import java.util.ArrayList;
import java.util.List;

/**
 * A factory which creates catch up service which uses all indexes as source to know which was the latest
 * indexed content.
 */
public class CatchUpAllIndicesFactory {

	private final IndexServerDependecy dep;

	public CatchUpAllIndicesFactory(IndexServerDependecy dep) {
		this.dep = dep;
	}

	public CatchUpMultipleIndexService create() throws Exception {
		String[] indexNames = dep.searchServiceLocator.getIndexNames();

		List<IndexInfo> indexInfos = new ArrayList<IndexInfo>();

		for (String indexName : indexNames) {

			RemoteSearchService remoteSearchService = dep.searchServiceLocator.getRemoteSearchService(indexName);
			// A missing remote service for any index name aborts creation with an exception, so a
			// service is never built over only part of the indices.
			if (null == remoteSearchService) {
				throw new Exception("Could not get remote search service for index " + indexName + ".");
			}

			IndexInfo indexInfo = new IndexInfoFactory(dep.cmServerTimeProvider).create(indexName, remoteSearchService);
			
			indexInfos.add(indexInfo);
		}

		// The changes provider handed over is the oldest-first one.
		return new CatchUpMultipleIndexService(indexInfos, dep.queueContentsForIndexing, dep.changesProviderOldestFirst);
	}

}
