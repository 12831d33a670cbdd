/*
 * Runs a metadata search against Solr, widening a time window step by step until enough hits come
 * back. search rebuilds the caller's criteria with a from-date one week, then one month, then one
 * year before now through SearchCriteriaMaxAgeBuilder. Each query is built by QueryFactory, sorted
 * by BuilderPublishingDate and run through SolrSearcher. The loop stops at the first range with
 * enough hits, or early when the caller's own from-date is later than the computed one. If no
 * range gave enough hits, one more query runs with the unmodified criteria, and the nested Factory
 * wires all collaborators from a SolrServer and a PolicyCMServer.
 */
package com.dorvavia.indexer;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.lang.CurrentTimeProvider;
import com.dorvavia.indexer.builder.BuilderAssociatedPages;
import com.dorvavia.indexer.builder.BuilderCategorization;
import com.dorvavia.indexer.builder.BuilderDimension;
import com.dorvavia.indexer.builder.BuilderPublishingDate;
import com.dorvavia.search.metadata.MetaDataSearchResult;
import com.dorvavia.search.metadata.MetaDataSearcher;
import com.dorvavia.search.metadata.SearchCriteria;
import com.dorvavia.search.metadata.SearchFailedException;
import com.dorvavia.search.metadata.SolrSearchResultImpl;
import com.dorvavia.search.solr.SolrSearcherImpl;
import com.dorvavia.siteengine.tree.PolicyFetcherFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;

/**
 * This is PRIVATE class.
 *
 */
@Deprecated
public class MetaDataSearcherSolr implements MetaDataSearcher {

    private final SolrSearcher solrSearcher;
    private final SolrQueryStringBuilder queryStringBuilder;
    private final BuilderPublishingDate builderPublishingDate;
    private final SearchCriteriaMaxAgeBuilder searchCriteriaMaxAgeBuilder;
    /**
     * Calendar field constants tried in this order, each giving a wider window than the one
     * before, so reordering them changes which range can end the search first.
     */
    private final List<Integer> ranges;
    /**
     * Package-visible and not final, so it can be replaced after construction.
     */
    QueryFactory queryFactory;

    public MetaDataSearcherSolr(BuilderPublishingDate builderPublishingDate,
                                SolrQueryStringBuilder solrQueryStringBuilder,
                                SearchCriteriaMaxAgeBuilder searchCriteriaMaxAgeBuilder,
                                SolrSearcher solrSearcher) {

        this.builderPublishingDate         = builderPublishingDate;
        this.queryStringBuilder            = solrQueryStringBuilder;
        this.searchCriteriaMaxAgeBuilder   = searchCriteriaMaxAgeBuilder;
        this.solrSearcher                  = solrSearcher;
        this.queryFactory = new QueryFactory();

        ranges = new ArrayList<Integer>();

        ranges.add(Calendar.WEEK_OF_YEAR);
        ranges.add(Calendar.MONTH);
        ranges.add(Calendar.YEAR);
    }

    @Override
    public MetaDataSearchResult search(SearchCriteria searchCriteria) throws SearchFailedException {
        
        try {
            if (searchCriteria == null)
                throw new IllegalArgumentException("Search criteria can not be null");

            SolrSearchResultImpl searchResult = null;
            Date originalFromDate = searchCriteria.getFromDate();

            // The do-while always runs the first range; ranges is filled with three entries in the
            // constructor, so the first next() cannot fail.
            Iterator<Integer> rangesIterator = ranges.iterator();
            do {
                int calendarPeriod = rangesIterator.next();
                SearchCriteria searchCriteriaWithMaxAge = searchCriteriaMaxAgeBuilder.forCalendarPeriod(searchCriteria, calendarPeriod);
                // Example: the caller asks for the last three days, so originalFromDate is now
                // minus 3 days, and the week range computes now minus 7 days; the original date is
                // after it, so the loop breaks before any query and searchResult stays null.
                Date computedFromDate = searchCriteriaWithMaxAge.getFromDate();
                
                // if original data period is shorter then the current computed period we don't wont to search further
                if (originalFromDate != null && originalFromDate.after(computedFromDate)) break;

                // Rows are capped at the desired number of hits, so a range can return at most
                // that many and tooFewHits only checks whether it reached it.
                SolrQuery query = queryFactory.createQuery(
                        queryStringBuilder.createQueryString(searchCriteriaWithMaxAge, null),
                        searchCriteriaWithMaxAge.getDesiredNumberOfHits());
                
                builderPublishingDate.sortBy(query);
                // This assignment replaces the previous range's result, so only the widest range
                // tried is kept.
                searchResult = solrSearcher.search(query);

            } while(tooFewHits(searchCriteria, searchResult) && rangesIterator.hasNext());

            // Do a query without range if we didn't get enough hits in the ranges.
            if (searchResult == null || tooFewHits(searchCriteria, searchResult)) {
                // Reached when the loop broke before querying (searchResult null) or when even the
                // last range tried gave fewer hits than desired; this query uses the caller's
                // criteria without a computed from-date.
                SolrQuery query = queryFactory.createQuery(
                        queryStringBuilder.createQueryString(searchCriteria, null),
                        searchCriteria.getDesiredNumberOfHits());
                
                builderPublishingDate.sortBy(query);
                searchResult = solrSearcher.search(query);
            }

            return getResult(searchResult);
        } catch (SolrServerException e) {
            // Only the cause of the SolrServerException is passed on.
            throw new SearchFailedException(e.getCause());
        }
    }

    class QueryFactory {
        SolrQuery createQuery(String queryString, Integer rows) {
            SolrQuery query = new SolrQuery();
            query.setQuery(queryString);
            query.setRows(rows);
            return query;
        }
    }

    /**
     * @return true if the number of hits in the search result is smaller than the desired number of hits
     */
    private boolean tooFewHits(SearchCriteria searchCriteria, SolrSearchResultImpl searchResult) {
        // searchResult must not be null here: the loop condition is only reached after a search
        // ran, and the later check tests for null first.
        int size = searchResult.getContentIds().size();
        int desiredNumberOfHits = searchCriteria.getDesiredNumberOfHits();

        return  size < desiredNumberOfHits;
    }

    SolrQuery createQuery()
    {
        return new SolrQuery();    
    }

    /**
     * The returned result reads the content ids from the wrapped Solr result on each call.
     */
    private MetaDataSearchResult getResult(final SolrSearchResultImpl result) {
        return new MetaDataSearchResult() {
            @Override
            public List<ContentId> getContentIds() {
                return result.getContentIds();
            }
        };
    }

    public static class Factory {
        public MetaDataSearcherSolr create(
                SolrServer solrServer,
                PolicyCMServer cmServer) {

            // This BuilderPublishingDate is used inside query-string building; a separate instance
            // is created below for sorting.
            SolrQueryStringBuilder solrQueryStringBuilder = new SolrQueryStringBuilder(
                    new BuilderAssociatedPages(
                            new PolicyFetcherFactory().createFetcherForAllParents(cmServer)),
                    new BuilderPublishingDate(),
                    new BuilderCategorization(new BuilderDimension()),
                    new CategorizationExpanderFactory().create(cmServer));

            BuilderPublishingDate builderPublishingDate = new BuilderPublishingDate();

            // The raw searcher is wrapped in SolrSearcherImpl before being handed to the searcher.
            SolrSearcherRaw solrSearcher = new SolrSearcherRaw(solrServer, 1024);

            return new MetaDataSearcherSolr(builderPublishingDate,
                    solrQueryStringBuilder,
                    new SearchCriteriaMaxAgeBuilder(new CurrentTimeProvider()),
                    new SolrSearcherImpl(solrSearcher));
        }
    }

}
