package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.builder.DocumentBuilder;
import com.dorvavia.cm.search.index.builder.StandardPolicyDocumentBuilder;
import com.dorvavia.cm.search.index.search.SearchService;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;

/**
 * Fills Lucene documents through a chain of document builders. Search service decisions go to an
 * optional SearchServiceStrategy.
 */
@PublicApi
public class LuceneIndexStrategy extends IndexStrategyBase implements SearchServiceStrategy {
    private static String CLASS = LuceneIndexStrategy.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Keyed by builder class name, so builders run in the order first added. Adding a second
     * builder of the same class replaces the first but keeps its position.
     */
    private LinkedHashMap userBuilders = new LinkedHashMap();

    private SearchServiceStrategy searchServiceStrategy;

    /**
     * Used unless setAnalyzer replaces it.
     */
    private Analyzer analyzer = new StandardAnalyzer();

    /**
     * Set the Lucene analyzer to use for indexing.
     * @param analyzer the analyzer implementation
     */
    public void setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
    }

    /**
     * Get the Lucene analyzer used for indexing.
     * @return the analyzer implementation
     */
    public Analyzer getAnalyzer() {
        return analyzer;
    }

    /**
     * Populate a previously created empty Lucene Document with
     * data from the specified candidate.
     * @param indexContext the context
     * @param document the document to be populated with data
     * @param candidate the candidate from which to fetch data 
     */
    public void populateDocument(IndexContext indexContext, Document document,
            Candidate candidate) {
        DocumentBuilder builder = null;

        // One try covers the whole loop, so an exception in one builder skips every builder after
        // it for this document. The partly filled document is left as it is.
        try {
            Iterator iter = userBuilders.keySet().iterator();
            while (iter.hasNext()) {
                builder = (DocumentBuilder) userBuilders.get(iter.next());
                if (builder != null) {
                    logger.logp(Level.FINER, CLASS, "populateDocument",
                            "Populating document with " + builder + " for " + candidate);
                    builder.populateDocument(indexContext, document, candidate);
                }
            }
        } catch (StandardPolicyDocumentBuilder.NoSuchContentExeption e) {
            // Only this exception reaches the caller; all others are logged here.
            throw e; // handled by the caller
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "populateDocument", "Exception while populating "
                    + document + " for " + candidate + " with builder " + builder, e);
        }
    }

    /**
     * Add <code>builder</code> to the list of <code>builders</code> that
     * participates in the building of the Lucene <code>Document</code>
     * for each Candidate.
     * @param builder the builder
     */
    public void addBuilder(DocumentBuilder builder) {
        // The builder must be non-null, since getClass on null throws NullPointerException.
        userBuilders.put(builder.getClass().getName(), builder);
    }

    /**
     * Register the search service strategy to be used.
     * @param searchServiceStrategy the strategy implementation
     */
    public void setSearchServiceStrategy(SearchServiceStrategy searchServiceStrategy) {
        this.searchServiceStrategy = searchServiceStrategy;
    }

    /**
     * Should a search service be used or not.
     * @return true if a search service should be used
     */
    public boolean useSearchService() {
        // Without a registered strategy, no search service is used, none is updated, and create
        // returns null.
        if (searchServiceStrategy != null) {
            return searchServiceStrategy.useSearchService();
        }

        return false;
    }

    /**
     * Should the search service be updated.
     * @return true if the search service should be updated
     */
    public boolean updateSearchService() {
        if (searchServiceStrategy != null) {
            return searchServiceStrategy.updateSearchService();
        }

        return false;
    }

    /**
     * Create an implementation of search service to be used. 
     * @return the search service
     */
    public SearchService createSearchService() {
        if (searchServiceStrategy != null) {
            return searchServiceStrategy.createSearchService();
        }
        return null;
    }

    /**
     * Create an implementation of search service to be used on a specific port.
     * @param port the port on which it should be created
     * @return the search service
     */
    public SearchService createSearchService(int port) {
        if (searchServiceStrategy != null) {
            return searchServiceStrategy.createSearchService(port);
        }
        return null;
    }

}
