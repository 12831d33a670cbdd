/*
 * Serves change requests from Solr. A request matches documents modified at or after a time, or
 * with an event id at or above a value, excluding web-only ones. Results are sorted ascending on
 * that field, limited to the site page and the configured input templates, and capped at MAX_SIZE.
 * The last hit's modified date and event id become the list's updated-to point and raise the
 * shared high-water marks. With no hits, the current marks are returned. The first marks come from
 * the single newest document by each field.
 */
package com.dorvavia.cm.webservice.changes;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.search.solr.SearchClient;
import com.dorvavia.search.solr.SearchResult;
import com.dorvavia.search.solr.SearchResultPage;
import com.dorvavia.search.solr.querydecorators.UnderPage;
import com.dorvavia.search.solr.querydecorators.WithInputTemplate;
import com.dorvavia.search.solr.schema.IndexFields;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class ArticleChangesProviderSolr extends AbstractArticleChangesProvider {

    private final SearchClient _solrSearchClient;
    private final List<String> _inputTemplateExIds;

    /**
     *
     * @param inputTemplateExIds Can be null.
     */
    public ArticleChangesProviderSolr(SearchClient solrSearchClient, List<String> inputTemplateExIds) {
        _solrSearchClient = solrSearchClient;
        // Null becomes an empty list, so the toArray call in findChanges always has a list to work
        // on.
        _inputTemplateExIds = inputTemplateExIds != null ? inputTemplateExIds : Collections.<String>emptyList();
    }

    @Override
    public ArticleChangesContentList getChanges(ContentId site, long since) throws Exception {
        // Format 'since' as Solr date.
        String formattedDate = TimeUtil.ISO_8601_COMBINED_DATETIME_SECONDS_FORMATTER.format(new Date(since));

        // The range [since TO *] includes its lower bound, so a document modified exactly at since
        // is returned again.
        SolrQuery query = new SolrQuery("+" + IndexFields.MODIFIED_DATE + ":[" + formattedDate + " TO *] -" + IndexFields.WEB_ONLY + ":true");
        query.setSortField(IndexFields.MODIFIED_DATE.fieldName(), SolrQuery.ORDER.asc);
        return findChanges(site, query);
	}

	@Override
	public ArticleChangesContentList getChangesByEventId(ContentId site,
			long eventId) throws Exception {
        // Same inclusive range, on the event id field, so the document with this event id comes
        // back too.
        SolrQuery query = new SolrQuery("+" + IndexFields.EVENT_ID + ":[" + eventId + " TO *] -" + IndexFields.WEB_ONLY + ":true");
        query.setSortField(IndexFields.EVENT_ID.fieldName(), SolrQuery.ORDER.asc);
        return findChanges(site, query);
	}
	
	private ArticleChangesContentList findChanges(ContentId site, SolrQuery query) throws IOException, SolrServerException,
			ServiceNotAvailableException, CMException {
		// Read before searching, so an empty result reports the current marks rather than -1. A
		// first read also seeds them from the index.
		long updatedTime = getHighestApprovedTime();
		long latestEventId = getHighestEventId();

        // Each decorator returns the query with one more restriction: first the site page, then
        // the input templates.
        query = new UnderPage(site).decorate(query);

        query = new WithInputTemplate(_inputTemplateExIds.toArray(new String[0])).decorate(query);

        SearchResult result = _solrSearchClient.search(query, ArticleChangesProvider.MAX_SIZE);

        // We only care about the first page.
        SearchResultPage page = result.getPage(0);
        List<ContentId> contentIds = page.getHits();
        if (!contentIds.isEmpty()) {
            // Take the updated time and event id from the last hit. The range query is inclusive, so the
            // next call will include that document again.
            ContentId lastId = contentIds.get(contentIds.size() - 1);
            // Hits are ids only. The matching document in the first response is searched from the
            // end, because the wanted id is last in sort order.
            SolrDocumentList results = page.getQueryResponses().get(0).getResults();
            String contentIdString = lastId.getContentIdString();
            for (int i = results.size()-1; i >= 0; i--) {
                SolrDocument solrDocument = results.get(i);
                if (contentIdString.equals(solrDocument.getFirstValue(IndexFields.CONTENT_ID.fieldName()))) {
                    // If no document matches the last id, the marks read at the start are kept.
                    Date modifiedDate = (Date) solrDocument.getFirstValue(IndexFields.MODIFIED_DATE.fieldName());
                    updatedTime = modifiedDate.getTime();
                    latestEventId = (Long) solrDocument.getFieldValue(IndexFields.EVENT_ID.fieldName());
                    break;
                }
            }

            // Update high water mark for getHighestApprovedTime()
            updateHighestApprovedTime(updatedTime);
            updateHighestEventId(latestEventId);
        }

		// There is no source list here, so getSource returns null for Solr results.
		return new ArticleChangesContentList(null, contentIds, updatedTime, latestEventId, CONTENT_LIST_GROUP_NAME);
	}

	@Override
	long getInitialHighestAvailableTime() {
        // Match all documents, newest modified first, one result: its modified date is the latest
        // available time.
        SolrQuery query = new SolrQuery("*:*");
        query.setSortField(IndexFields.MODIFIED_DATE.fieldName(), SolrQuery.ORDER.desc);
        SearchResult result = _solrSearchClient.search(query, 1);
        Iterator<SearchResultPage> iterator = result.iterator();
        if (iterator.hasNext()) {
            SearchResultPage page = iterator.next();
            SolrDocument firstDocument = page.getQueryResponses().get(0).getResults().get(0);
            Date modifiedDate = (Date) firstDocument.getFirstValue(IndexFields.MODIFIED_DATE.fieldName());
            return modifiedDate.getTime();
		}
		// An empty result gives -1, so the base class asks again on the next read.
		return -1;
	}
	
	@Override
	long getInitialHighestEventId() {
        SolrQuery query = new SolrQuery("*:*");
        query.setSortField(IndexFields.EVENT_ID.fieldName(), SolrQuery.ORDER.desc);
        SearchResult result = _solrSearchClient.search(query, 1);
        Iterator<SearchResultPage> iterator = result.iterator();
        if (iterator.hasNext()) {
            SearchResultPage page = iterator.next();
            SolrDocument firstDocument = page.getQueryResponses().get(0).getResults().get(0);
            return (Long) firstDocument.getFirstValue(IndexFields.EVENT_ID.fieldName());
		}
		return -1;
	}
}
