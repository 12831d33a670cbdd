package com.dorvavia.cm.app.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * Specializes the ContentSequenceModel API making it possible to get lucene
 * query results into presentation logic.
 * <p>
 * This model will need to have:
 * <ul>
 * <li>
 * A name for the index to connect to.</li>
 * <li>
 * An analyzer which is used for creating queries.</li>
 * <li>
 * A query that should be used to match all interesting documents from the
 * index.</li>
 * <li>
 * Conditions for how the documents should be sorted, if any.</li>
 * </ul>
 */
@PublicApi
public interface LuceneContentSequenceModel extends ContentSequenceModel {

    /**
     * Sets the name of the index that should be used by this model.
     * 
     * @param indexName
     *            the name of the index that this model will query.
     */
    void setIndexName(String indexName);

    /**
     * Gets the currently configured analyzer which is used by this model when
     * creating queries.
     * 
     * @return the currently configured lucene analyzer.
     */
    Analyzer getAnalyzer();

    /**
     * Sets the query that will be used when retrieving documents from the
     * index.
     * 
     * @param query
     *            the query that will be used to retrieve documents from the
     *            lucene index.
     */
    void setQuery(Query query);

    /**
     * Sets the sorter that is to be used when retrieving documents from the
     * index.
     * 
     * @param sorter
     *            this sorter will be used to sort the result.
     */
    void setSorter(Sort sorter);
}
