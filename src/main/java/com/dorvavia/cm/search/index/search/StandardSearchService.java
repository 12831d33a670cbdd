package com.dorvavia.cm.search.index.search;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;

/**
 * Search service that will not manipulate the filter in any way.
 * 
 * <p>
 * Using just the basic implementation.
 * 
 */
@PublicApi
public class StandardSearchService extends SearchService implements RemoteSearchService {	
    
    public static final String CLASS = PublicSearchService.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    public StandardSearchService(int port) throws RemoteException {
        super(port);
    }

    /**
     * Warms the new reader before it replaces the current one. It sorts in reverse document order
     * and uses the system filter if one is set, otherwise none. Failures are only logged and do
     * not stop the reader from being installed.
     */
    public void initialize(IndexReader reader) {
        IndexSearcher warengedSearcher = null;

        try {
            warengedSearcher = new IndexSearcher(reader);

            TermQuery query = new TermQuery(new Term("contentid", "1.100"));
            Sort sort = new Sort(new SortField(null, SortField.DOC, true));
            warengedSearcher.search(query, getActualFilter(null), sort);
        } catch (Exception e) {
            /**
             * Warm-up is just optional. If we don't succeed it will just be slower
             * the first time.
             */
            logger.logp(Level.WARNING, CLASS, "setIndexSearcher", "Exception when warming searcher", e);
        }
    }
}
