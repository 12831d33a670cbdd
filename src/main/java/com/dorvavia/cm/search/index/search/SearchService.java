package com.dorvavia.cm.search.index.search;

import com.dorvavia.management.ServiceNotAvailableRuntimeException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RemoteSearchable;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.Sort;

/**
 * Primary implementation of the RemoteSearchService interface. This class is
 * exported as a remote object for remote search over RMI.
 * 
 */
@PublicApi
public class SearchService extends UnicastRemoteObject implements	RemoteSearchService {
	
    /**
     * -1 for both offset and limit means return every hit starting at the first.
     */
    public static final int NO_SEARCH_OFFSET = -1;
    
    public static final int NO_SEARCH_LIMIT = -1;

	public static final String CLASS = SearchService.class.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	private String name;

	private IndexReader indexReader;

    private Filter systemFilter;
    
    /**
     * Records which threads are searching each reader, so a replaced reader is closed only after
     * its last search has finished.
     */
    private IndexReaderThreadMap indexReaderThreadMap = new IndexReaderThreadMap();

	public SearchService(int port) throws RemoteException {
		super(port);
	}

    /**
     * Sets a filter that will always be used over the result returned by the service.
     * @param filter the system filter
     */
    public void setSystemFilter(Filter filter) {
        this.systemFilter = filter;
    }


    /**
     * initialize runs on the new reader outside the lock, so a slow warm-up does not block
     * searches still using the current reader.
     */
    public void setIndexReader(IndexReader indexReader) throws IOException {
        
        initialize(indexReader);
        
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASS, "setIndexReader", "name: " + name + ", this.indexReader: " + this.indexReader + ", local indexReader: " + indexReader);
        }
        
        // The old reader is closed at once if no thread is registered on it. Otherwise the finally
        // block of the last search using it closes it.
        synchronized (this) {
        
            IndexReader tempIndexReader = this.indexReader;
            this.indexReader = indexReader;
            
            /** 
             * Close the replaced reader if no threads are using it any more.
             */            
            this.indexReaderThreadMap.unregisterAndCheckClose(tempIndexReader, null);
        }
    }

    /**
     * A subclass can override this method to do initialization before the new IndexReader replaces the current one.
     * 
     * @param reader the new index reader
     */
    public void initialize(IndexReader reader) { }

    public void setName(String name) {
		this.name = name;
	}

    public IndexReader getIndexReader() {
		return this.indexReader;
	}

	public Searchable getSearchable() throws IOException {
		return new RemoteSearchable(new IndexSearcher(this.indexReader));
	}

	/**
	 * Note that this implementation makes sure that the current indexReader is
	 * not changed/replaced as long as this search is being executed.
	 */
	public SearchResult search(Query query, Filter filter, Sort sort)
			throws IOException, RemoteException {
		return search(query, filter, sort, NO_SEARCH_LIMIT, NO_SEARCH_OFFSET);
    }

    /**
     * Note that this implementation makes sure that the current indexReader is
     * not changed/replaced as long as this search is being executed.
     */
    public SearchResult search(Query query, Filter filter, Sort sort,
            int limit, int offset) throws IOException, RemoteException {

    	// This is used to control whether the index reader used for this call should be closed
    	// For this to be closed it must not be in use or thought not to be in use by any other Thread. 
        Thread currentThread = Thread.currentThread();
        
        // This is used inside the method instead of indexReader, for thread safety
        IndexReader localIndexReader = null;

        try {
            
            // Reading the field and registering under the same lock as the swap in setIndexReader
            // means the reader cannot be closed between the two steps.
            synchronized (this) {
                localIndexReader = this.indexReader;
                
                if (localIndexReader == null) {
                    throw new ServiceNotAvailableRuntimeException("There is currently no access to index");
                }
                
                this.indexReaderThreadMap.register(localIndexReader, currentThread);
            }  
    		
    		long start = System.currentTimeMillis();

    		/**
    		 * Combine the client filter with the system filter.
    		 */
    		Filter actualFilter = getActualFilter(filter);

    		Hits hits;
    		
    		try {
    		    // The IndexSearcher wraps the local reader for this call,
            	// each call will create an IndexSearcher of its own
    		    hits = new IndexSearcher(localIndexReader).search(query, actualFilter, sort);
    		} catch (Exception e) {
    			/**
    			 * An empty index has no indexed fields, so a search sorting on a field
    			 * fails on it.
    			 */
    			Collection indexedFields = localIndexReader.getFieldNames(IndexReader.FieldOption.ALL);

    			// However, if there is at least one field
    			// do forward the exception as it is a problem with the query or the index is corrupt.
    			if (!indexedFields.isEmpty()) {
    				throw e;
    			} else {
    				hits = null;
    			}
    		}

    		int hitLength = 0;
    		int startHit = 0;
    		int endHit = 0;

    		SearchResult result = new SearchResult();

    		if (hits != null) {
    			// Return the requested part of the search hits array

    			// Make sure start hit is not lower than zero
    			startHit = Math.max(0, Math.min(offset, hits.length()));

    			// Make sure end hit is not higher than hit length
    			endHit = (limit > 0 ? Math.min(startHit + limit, hits.length()) : hits.length());

    			// Fill the result array with hits
    			if (hits.length() > startHit) {
    				for (int i=startHit; i<endHit; i++) {
    					Document document = hits.doc(i);
    					float score = hits.score(i);

    					SearchHit hit = new SearchHit(document, score);
    					result.addSearchHit(hit);
    				}
    			}

    			hitLength = hits.length();
    		}

    		result.setStartHitNumber(startHit);
    		result.setEndHitNumber(endHit);
    		result.setTotalNumberOfHits(hitLength);

    		result.setQuery(query);
    		result.setFilter(filter);
    		result.setSort(sort);
    		result.setSearchTime(System.currentTimeMillis() - start);
    		// localIndexReader is still registered here, so it cannot have been closed by a swap.
    		result.setDocumentsInIndex(localIndexReader.numDocs());

    		// just debug hint
    		if (logger.isLoggable(Level.FINE)) {
    			logger.logp(Level.FINE, CLASS, "search", "Searching in '" + this + "' with name '" + this.name + "' using '" + localIndexReader + "' thread name is '" + Thread.currentThread().getName() + "' query is '" + query + "' total number of hits is '" + result.getTotalNumberOfHits() + "'.");

    			if (logger.isLoggable(Level.FINER)) {            
    				logger.logp(Level.FINER, CLASS, "search", "Searching in " + this + " with name " + this.name + " using " + localIndexReader + ", result is " + result);
    			}
    		} 

    		return result;

        } catch (ServiceNotAvailableRuntimeException e) {
            logger.logp(Level.WARNING, SearchService.CLASS, "search", "Exception when searching, index unavailable", e);
            throw e;
        }
        catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "search", "Exception when searching in "
                    + this + " with name " + this.name + " for " + query
                    + ", using filter " + filter + " and sort " + sort, e);
            throw (IOException) new IOException("Exception when searching").initCause(e);
        } finally {
            synchronized (this) {
                this.indexReaderThreadMap.unregisterAndCheckClose(localIndexReader, currentThread);
            }
        }
    }

    protected void finalize() throws Throwable {
        this.close();
    }

	/**
	 * Repeated calls are tolerated: unexport failures are logged, and any exception from closing
	 * the reader, including a reader that is already null, is caught and logged.
	 */
	public void close() {

    	// close the service/server interface:
        SearchService searchService = this;

        try {
            logger.finer("Unexporting SearchService " + this.name);
            // With force false, RMI does not unexport while calls are in progress; the return
            // value is not checked.
            UnicastRemoteObject.unexportObject(searchService, false);
        } catch (NoSuchObjectException e) {
            logger.logp(Level.FINEST, CLASS, "close", "Exception when unexporting Searcher. Is likely already gc:ed.");
        }

    	// close the index handling:
        try {
            logger.finest("Closing IndexReader for '" + this.name + "' : " + this.indexReader);
            this.indexReader.close();
            this.indexReader = null;
        } catch (Exception e) {
            logger.logp(Level.FINEST, CLASS, "close", "Exception when closing IndexReader. Is likely already closed.");
        }
    }

    /**
     * The system filter is used to enforce some restriction on the searchservice.
     * If there is a system filter as well as a filter set by the client, both
     * are applied.
     *
     * @param clientFilter the client filter
     * @return an actual filter to use taking the system filter into account.
     */
    protected Filter getActualFilter(Filter clientFilter) {
        // Both filters set gives an AndFilter; only one set gives that one; neither gives null,
        // which searches unfiltered.
        if (clientFilter != null) {
            if (this.systemFilter != null) {
                return new AndFilter(clientFilter, this.systemFilter);
            } else {
                return clientFilter;
            }
        } else {
            return this.systemFilter;
        }
    }

    /**
     * Matches documents allowed by both filters. The BitSet from originalFilter is narrowed in
     * place and returned, and a null tsFilter leaves it unchanged.
     */
    public static class AndFilter extends Filter {
        private Filter originalFilter;
        private Filter tsFilter;

        public AndFilter(Filter originalFilter, Filter tsFilter) {
            this.originalFilter = originalFilter;
            this.tsFilter = tsFilter;
        }

        public BitSet bits(IndexReader reader) throws IOException {
            BitSet originalBitset = originalFilter.bits(reader);
            if (tsFilter != null) {
                BitSet tsBitset = tsFilter.bits(reader);
                originalBitset.and(tsBitset);
            }
            return originalBitset;
        }
    }

    /**
     * Keeps track of which threads are using each index reader.
     * Callers synchronize on the search service.
     *
     */
    private class IndexReaderThreadMap {

    	/**
    	 * A raw map from reader to a set of threads. It has no locking of its own and relies on
    	 * callers holding the SearchService lock.
    	 */
    	private Map indexReaderThreadMap = new HashMap();

        private void register(IndexReader currentIndexReader, Thread thread) {

            // search has already checked under the same lock that a reader is published, so on
            // that path this is always true.
            if (SearchService.this.indexReader != null) { 
            
            	Set threadSet = (Set) this.indexReaderThreadMap.get(currentIndexReader);
            	
            	if (threadSet == null) {
            		threadSet = new HashSet();
            	}
            	threadSet.add(thread);
            	
            	// This will map the index reader to the thread
            	indexReaderThreadMap.put(currentIndexReader, threadSet);
            }
        }

        /**
         * Unregister the usage of this index reader from this thread.
         * If the index reader have been replaced by a newer one and is not used any more by any other
         * threads then it will be closed and removed from this map index reader to thread set.
         * Else, it will not be closed.
         * 
         */
        private void unregisterAndCheckClose(IndexReader currentIndexReader, Thread thread) {

            // Nothing to do without an index reader; a null thread only checks
            // whether the reader can be closed (when a new index reader has been set)
            if (currentIndexReader == null) {
        		return;
        	}
            
            Set threadSet = (Set) this.indexReaderThreadMap.get(currentIndexReader);
            
            if (threadSet != null && thread != null) {
            	threadSet.remove(thread);
            }

            // Only replaced readers are closed; the current reader stays open even with no users.
            // The map entry is removed even if close throws.
            if (currentIndexReader != SearchService.this.indexReader) {
                if (threadSet == null || threadSet.size() == 0) {
    	            try {
    	            	currentIndexReader.close();
    	            }
    	            catch (Exception e) {
    	                logger.logp(Level.FINEST, CLASS, "unregisterThread", "Exception while closing indexReader, might already be closed", e);
    	            } finally {
                        this.indexReaderThreadMap.remove(currentIndexReader);
    	            }
    	        }                
            }

            if (logger.isLoggable(Level.FINEST)) {                
                logger.logp(Level.FINEST, CLASS, "unregisterAndCheckClose", "name: " + SearchService.this.name + ", " + "indexReaderThreadMap.size(): " + this.indexReaderThreadMap.keySet().size() + ", thread: " + thread + ", currentIndexReader: " + currentIndexReader);
            }            
        }
    }
}
