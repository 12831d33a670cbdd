package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;

/**
 * The interface which an index strategy must implement.
 */
@PublicApi
public interface IndexStrategy
{
    /**
     * Trigger value requesting an index rebuild.
     */
    public static final String TRIGGER_REBUILD = "REBUILD";

    /**
     * Trigger value requesting an index optimization, as returned by
     * {@link TriggerFactoryStrategy#getAdditionalTriggers(IndexContext)}.
     */
    public static final String TRIGGER_OPTIMIZE = "OPTIMIZE";

    /**
     * Checks if this object should be added to the index.
     * @param indexContext the context
     * @param candidate the object to be checked
     * @return true if the object should be indexed
     */
    public boolean checkInsert(IndexContext indexContext, Candidate candidate);

    /**
     * Checks if this object should be removed from the index.
     * @param indexContext the context 
     * @param candidate the object to be checked
     * @return true if the object should be removed from the index
     */
    public boolean checkDelete(IndexContext indexContext, Candidate candidate);

    /**
     * Return an iterator of everything that should be indexed.
     * Each object will be checked through the checkInsert() method. 
     * @param indexContext the context 
     * @param trigger what triggered this indexing
     * @return an iterator of all objects to be indexed
     */
    public Iterator getCandidateIterator(IndexContext indexContext, Object trigger);

    /**
     * Called when indexing should start. This method can be used to 
     * create and/or add additional document builders used to 
     * create the Lucene document for each candidate.
     * @param context the context
     */
    public void initialize(IndexContext context);

    /**
     * Called before indexing
     * @param context the context for which indexing takes place
     * @param trigger what triggered this indexing
     */
    public void preIndex(IndexContext context, Object trigger);

    /**
     * Called after indexing has been performed
     * @param context the context for which indexing has been performed
     * @param trigger what triggered this indexing
     */
    public void postIndex(IndexContext context, Object trigger);

    /**
     * Return the value of a configuration parameter
     * @param key the parameter key
     * @return the parameter value
     */
    public String getConfigString(String key);

    /**
     * Set the value of a configuration parameter
     * @param key the parameter key
     * @param value the parameter value
     */
    public void setConfigString(String key, String value);
}
