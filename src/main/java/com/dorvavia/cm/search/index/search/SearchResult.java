package com.dorvavia.cm.search.index.search;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.search.index.RemoteLuceneSearchUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * Represents a list of {@link SearchHit}s plus some meta data about the
 * search (search time, total number of hits, etc). Can be serialized and sent
 * back and forth between client and server with RMI.
 * 
 */
@PublicApi
public class SearchResult implements Serializable {
	/**
	 * Keep this fixed so clients and servers agree on the serialized form sent over RMI.
	 */
	private static final long serialVersionUID = -1592233402687159286L;

	private ArrayList<SearchHit> searchHits = new ArrayList<SearchHit>();
	/**
	 * Holds ids only for hits whose document yields a non-null id. It can be shorter than
	 * searchHits, so positions in the two lists need not line up.
	 */
	private ArrayList<ContentId> contentIds = new ArrayList<ContentId>();

	private long searchTime;
	private int totalNumberOfHits;
	private int documentsInIndex;

	private int startHitNumber;
	private int endHitNumber;
	
	private Filter filter;
	private Sort sort;
	private Query query;

	/** Default constructor */
	public SearchResult() {
	}

	/**
	 * documentsInIndex is not set here and stays 0 until setDocumentsInIndex is called.
	 */
	public SearchResult(SearchHit[] searchHits, long searchTime,
			int totalNumberOfHits, int startHitNumber, int endHitNumber,
			Filter filter, Sort sort, Query query) {
		this.searchTime = searchTime;
		this.totalNumberOfHits = totalNumberOfHits;
		this.startHitNumber = startHitNumber;
		this.endHitNumber = endHitNumber;
		this.filter = filter;
		this.sort = sort;
		this.query = query;
		
		setSearchHits(searchHits);
	}

	/**
	 * A null array is ignored. Hits are appended to any already present, not replacing them.
	 */
	public void setSearchHits(SearchHit[] searchHits) {
		if (searchHits != null) {
			for (int i=0; i<searchHits.length; i++) {
				addSearchHit(searchHits[i]);
			}
		}
	}

	/**
	 * Returns a new array each call; changing it does not change this result.
	 */
	public SearchHit[] getSearchHits() {
		return searchHits.toArray(new SearchHit[0]);
	}

	public int getSearchHitsSize() {
		return searchHits.size();
	}

	public void addSearchHit(SearchHit searchHit) {
		searchHits.add(searchHit);
		
		// we store the contentIds so that to limit the number of deserializations 
		// when reading the values on the client, but also for usage on the server
		ContentId id = RemoteLuceneSearchUtil.getContentId(searchHit.getDocument());
		if (id != null) {
			contentIds.add(id);
		}
	}
	
	public void addSearchHit(Document document, float score) {
		searchHits.add(new SearchHit(document, score));
		
		// we store the contentIds so that to limit the number of deserializations 
		// when reading the values on the client, but also for usage on the server		
		ContentId id = RemoteLuceneSearchUtil.getContentId(document);
		if (id != null) {
			contentIds.add(id);
		}
	}
	
	/**
	 * Returns the internal list itself, so changes by the caller show up in this result.
	 */
	public List<ContentId> getContentIds() {		
		return contentIds;		
	}

	public long getSearchTime() {
		return searchTime;
	}

	public void setSearchTime(long searchTime) {
		this.searchTime = searchTime;
	}

	public int getTotalNumberOfHits() {
		return totalNumberOfHits;
	}

	public void setTotalNumberOfHits(int totalNumberOfHits) {
		this.totalNumberOfHits = totalNumberOfHits;
	}


	public int getStartHitNumber() {
		return startHitNumber;
	}

	public void setStartHitNumber(int startHitNumber) {
		this.startHitNumber = startHitNumber;
	}

	public int getEndHitNumber() {
		return endHitNumber;
	}

	public void setEndHitNumber(int endHitNumber) {
		this.endHitNumber = endHitNumber;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public Sort getSort() {
		return sort;
	}

	public void setSort(Sort sort) {
		this.sort = sort;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query query) {
		this.query = query;
	}
	
	public int getDocumentsInIndex() {
		return documentsInIndex;
	}

	public void setDocumentsInIndex(int documentsInIndex) {
		this.documentsInIndex = documentsInIndex;
	}

	public String toString() {
		return "SearchResult{ searchTime=" + this.searchTime + ", totalNumberOfHits="
				+ this.totalNumberOfHits + ", startHitNumber=" + this.startHitNumber + ", " +
				"endHitNumber=" + this.endHitNumber + ", filter=" + this.filter + ", sort="
				+ this.sort + ", query=" + this.query + "}";
	}
            
    /**
     * With limit zero or less, SearchService sets the end hit to the total, so this is true. It is
     * also true for an empty result, where both are 0.
     */
    public boolean isLastResult() {
        return getEndHitNumber() == getTotalNumberOfHits();
    }    
}
