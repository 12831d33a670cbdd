/*
 * Turns Solr documents flagged as needing indexing into EventInfo objects for reindexing.
 * getNextBatch queries for such documents, highest event id first, and builds one StdEventInfo per
 * document for the configured view from its content id, event id and commit id fields.
 */
package com.dorvavia.indexer;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.event.StdEventId;
import com.dorvavia.service.cm.standard.event.StdEventInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * Class that allows to fetch content that need indexing from SOLR.
 *
 */
public final class NeedsIndexingProvider {

	private final SolrServer _solrServer;

	private int _view;

	public NeedsIndexingProvider(final SolrServer solrServer, final int view) {
		_solrServer = solrServer;
		_view = view;
	}

	public List<EventInfo> getNextBatch() throws SolrServerException {

		// At most 100 documents per call; since nothing here clears the flag, calling again
		// returns the same documents until they are reindexed.
		SolrQuery query = new SolrQuery()
										.setQuery(IndexFields.NEEDS_INDEXING.fieldName() + ":true")
										.setSortField(IndexFields.EVENT_ID.fieldName(), SolrQuery.ORDER.desc)
										.setRows(100);

		QueryResponse response = _solrServer.query(query);

		SolrDocumentList results = response.getResults();

		List<EventInfo> events = new ArrayList<EventInfo>(results.size());

		if(results.size() > 0) {
			for (SolrDocument doc: results) {
				// The content id field must be a string that ContentIdFactory can parse; only its
				// major and minor parts are kept.
				String contentIdString = (String) doc.getFieldValue(IndexFields.CONTENT_ID.fieldName());

				ContentId cmId = ContentIdFactory.createContentId(contentIdString);

				com.dorvavia.service.cm.api.ContentId contentId = new StdContentId(cmId.getMajor(), cmId.getMinor());

				// Read through Number so any numeric field type works; a missing field makes the
				// unboxing throw.
				long eventId = ((Number) doc.getFieldValue(IndexFields.EVENT_ID.fieldName())).longValue();
				long commitId = ((Number) doc.getFieldValue(IndexFields.COMMIT_ID.fieldName())).longValue();

				StdEventId id = new StdEventId(eventId);

				events.add(new StdEventInfo(id, -1000, _view, contentId, commitId, 0));
			}
		}

		return events;
	}

}
