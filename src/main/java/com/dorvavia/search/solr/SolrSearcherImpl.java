package com.dorvavia.search.solr;

import com.dorvavia.indexer.SolrSearcher;
import com.dorvavia.indexer.SolrSearcherRaw;
import com.dorvavia.search.metadata.SolrSearchResultImpl;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;

/**
 * This class allows clients to perform arbitrary SolrQuerys and do
 * whatever they want with the results.
 */
public class SolrSearcherImpl implements SolrSearcher {

	private final SolrSearcherRaw solrSearcherRaw;

	public SolrSearcherImpl(SolrSearcherRaw solrSearcherRaw) {
		this.solrSearcherRaw = solrSearcherRaw;
	}

	/**
	 * The raw result is wrapped as it is; SolrServerException reaches the caller unchanged.
	 */
	@Override
	public SolrSearchResultImpl search(SolrQuery query) throws SolrServerException {
		return new SolrSearchResultImpl(solrSearcherRaw.search(query));
	}

}
