package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.CandidateListModel;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base class for index strategies. Implements some common
 * methods needed by index strategies.
 */
@PublicApi
public abstract class IndexStrategyBase implements IndexStrategy {
    /**
     * The logger name is this constant, so records are filed under that name for this class and
     * every subclass.
     */
    private static String CLASS = IndexStrategy.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * May stay null; checkInsert then only requires the content to exist, and checkDelete never
     * deletes.
     */
    private UpdateStrategy updateStrategy;
    private CandidateListModel candidateListModel;
    /**
     * No defaults are loaded: getConfigString returns null for any key never set.
     */
    private Map configMap = new HashMap();

    public CandidateListModel getCandidateListModel() {
        return candidateListModel;
    }

    public void setCandidateListModel(CandidateListModel candidateListModel) {
        this.candidateListModel = candidateListModel;
    }

    /**
     * Set the update strategy to be used. 
     * @param updateStrategy the update strategy to be used
     */
    public void setUpdateStrategy(UpdateStrategy updateStrategy) {
        this.updateStrategy = updateStrategy;
    }

    /**
     * Get the update strategy to be used. 
     * @return the update strategy to be used
     */
    public UpdateStrategy getUpdateStrategy() {
        return updateStrategy;
    }

    /**
     * Checks if this object should be added to the index.
     * @param indexContext the context
     * @param candidate the object to be checked
     * @return true if object should be indexed
     */
    public boolean checkInsert(IndexContext indexContext, Candidate candidate) {
        // Any exception, from the update strategy or the content server, is logged and answered
        // with false, so this candidate is skipped instead of ending the run.
        try {
            boolean shouldInsert = true;

            if (updateStrategy != null) {
                shouldInsert = updateStrategy.doInsert(indexContext, candidate);
            }

            // The update strategy may rewrite the candidate id, for example to the default stage
            // version, so the existence check below runs against the rewritten id. Keep this
            // order.
            if (shouldInsert) {
                ContentId candidateId = candidate.getId();
                PolicyCMServer cmServer = indexContext.getCMServer();

                // Only content that actually exists is indexed.
                shouldInsert = cmServer.contentExists(candidateId);
            }

            return shouldInsert;
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "checkInsert",
                    "Exception while checking if insert should be done for " + candidate,
                    e);
            return false;
        }
    }

    /**
     * Checks if this object should be removed from the index.
     * @param indexContext the context
     * @param candidate the object to be checked
     * @return true if object should be removed from the index
     */
    public boolean checkDelete(IndexContext indexContext, Candidate candidate) {
        // Failures are logged and treated as "do not delete", so the entry stays until a later
        // check succeeds.
        try {
            if (updateStrategy == null) {
                return false;
            } else {
                return updateStrategy.doDelete(indexContext, candidate);
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "checkDelete",
                    "Exception while checking if indexing should be done for " + candidate,
                    e);
            return false;
        }
    }

    /**
     * Return an iterator of everything that should be indexed.
     * Each object will be checked through the checkInsert() method. 
     * @param indexContext the context
     * @param trigger what triggered this indexing
     * @return an iterator of all objects to be indexed
     */
    public Iterator getCandidateIterator(IndexContext indexContext, Object trigger) {
        // The candidate list model must be set first, typically in initialize(); while it is null
        // this throws NullPointerException.
        return candidateListModel.getCandidateIterator(indexContext, trigger);
    }

    /**
     * Called when indexing should start. This method can be used to 
     * create and/or add additional document builders used to 
     * create the Lucene document for each candidate.
     * @param context the context
     */
    public void initialize(IndexContext context) {
        // implement this in subclasses
    }

    /**
     * Called before indexing
     * @param context the context for which indexing takes place
     * @param trigger what triggered this indexing
     */
    public void preIndex(IndexContext context, Object trigger) {
        // implement this in subclasses
    }

    /**
     * Called after indexing has been performed
     * @param context the context for which indexing has been performed
     * @param trigger what triggered this indexing
     */
    public void postIndex(IndexContext context, Object trigger) {
        // implement this in subclasses
    }

    /**
     * Return the value of a configuration parameter
     * @param key the parameter key
     * @return the parameter value
     */
    public String getConfigString(String key) {
        return (String) configMap.get(key);
    }

    /**
     * Set the value of a configuration parameter
     * @param key the parameter key
     * @param value the parameter value
     */
    public void setConfigString(String key, String value) {
        configMap.put(key, value);
    }
}
