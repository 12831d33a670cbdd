/*
 * Abstract base for index handlers. It holds the handler name and the CM application and reaches
 * the policy server through that application. It declares the operations subclasses implement to
 * query, insert into, delete from, prepare, flush and shut down an index, and to bind or unbind
 * its remote searchable. Two static helpers decide from an IndexStrategy whether a search service
 * or a remote searchable should be used.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.strategy.IndexStrategy;
import com.dorvavia.cm.search.index.strategy.RemoteSearchableStrategy;
import com.dorvavia.cm.search.index.strategy.SearchServiceStrategy;
import com.dorvavia.pear.CMApplication;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles the indexing of documents and updating of
 * the Lucene search index. 
 */
public abstract class IndexHandler implements IndexContext {
    protected static final String CLASS = IndexHandler.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Name and application are set by both constructors; hasLocalizationSupport stays false unless
     * the three-argument constructor is used.
     */
    private String name;
    private CMApplication application;
    private boolean hasLocalizationSupport;

    public IndexHandler(String name, CMApplication application) {
        super();
        
        try {
            this.name = name;
            this.application = application;
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS, "IndexHandler", "Could not create IndexHandler", e);
        }        
    }
    
    /**
     * @param name
     * @param application
     * @param hasLocalizationSupport
     */
    public IndexHandler(String name, CMApplication application, boolean hasLocalizationSupport) {
        // Delegates first so name and application are stored, then records the localization flag.
        this(name, application);
        
        this.hasLocalizationSupport = hasLocalizationSupport;
    }

    public String getName() {
        return this.name;
    }
    
    public CMApplication getApplication() {
        return this.application;
    }
    
    /**
     * Read from the application on each call rather than cached, so it follows whatever policy
     * server the application currently returns.
     */
    public PolicyCMServer getCMServer() {
        return(this.application.getPolicyCMServer());
    }
    
    public abstract Date getLastIndexDate(Candidate candidate); 

    public abstract boolean isInIndex(Candidate candidate);
    
    public abstract void delete(IndexStrategy strategy, Candidate candidate);

    public abstract void insert(IndexStrategy strategy, Candidate candidate);
    
    public abstract void rebindRemoteSearchable(IndexStrategy strategy);
    
    public abstract void unbindRemoteSearchable(IndexStrategy strategy);

    public abstract void shutdown(IndexStrategy strategy);
    
    public abstract String getIndexDir();
    
    public abstract boolean prepareIndex(IndexStrategy strategy, boolean fullRebuild);

    public abstract boolean flushIndex(boolean optimizeOnFlush);

    public abstract String getMetaData(String key);

    public abstract void setMetaData(String key, String value);
    
    /**
     * False for any strategy that is not a SearchServiceStrategy, including null, since instanceof
     * is false for null; otherwise the strategy's own answer is used.
     */
    public static boolean useSearchService(IndexStrategy strategy) {
        boolean result = false;
        
        if (strategy instanceof SearchServiceStrategy) {
            result = ((SearchServiceStrategy) strategy).useSearchService();
        }
        
        return(result);
    }
    
    public static boolean useRemoteSearchable(IndexStrategy strategy) {
        boolean result = false;
        
        if (strategy instanceof RemoteSearchableStrategy) {
            int rebindInterval = ((RemoteSearchableStrategy) strategy).getRebindInterval();
            
            // Only a positive interval enables it: a rebind interval of 0 or any negative value
            // yields false.
            if (rebindInterval > 0) { 
                result = true;
            }
        }
        
        return(result);        
    }

    public boolean hasLocalizationSupport() {
        return this.hasLocalizationSupport;
    }
    
}
