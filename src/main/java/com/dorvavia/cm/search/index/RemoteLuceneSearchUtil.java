/*
 * Builds, per application and index name, a cached handle to one index's remote search service,
 * remote searchables and query analyzer. getInstance chooses a constructor: the RmiSearchClient
 * one when that module is available, otherwise the in-indexserver one, which uses the
 * RemoteIndexServer module and its own JNDI context. Remote objects are wrapped in managed proxies
 * tied to a ServiceControl, and the getters return null while that control is not serving. An
 * instance built with a fallback is flagged, and the next getInstance call replaces it. Static
 * helpers read stored fields from Lucene documents.
 */
package com.dorvavia.cm.search.index;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.search.index.impl.IndexServer;
import com.dorvavia.cm.search.index.impl.LuceneIndexHandler;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.strategy.IndexStrategy;
import com.dorvavia.cm.search.index.strategy.LuceneIndexStrategy;
import com.dorvavia.management.ServiceControl;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.management.ServiceNotAvailableRuntimeException;
import com.dorvavia.pear.Application;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.pear.impl.PEARModuleContainerContainer;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.management.api.ModuleControl;
import com.dorvavia.service.management.standard.LegacyRemoteClient;
import com.dorvavia.service.management.standard.ProxyRemoteServiceManaged;
import com.dorvavia.service.management.standard.UnupdatableRemoteClient;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.DateField;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Searchable;

/**
 * A utility class that gives access to the remote search service,
 * searchables and analyzer of an index. Instances are cached per
 * application and index name.
 */
@PublicApi
public class RemoteLuceneSearchUtil implements Serializable
{
    protected static final String CLASS =
        RemoteLuceneSearchUtil.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    private final RemoteSearchService searchService;

    /**
     * The name of the index.
     */
    private final String indexName;

    /**
     * The analyzer used to create new queries
     */
    private final Analyzer analyzer;

    /**
     * True when construction fell back, either to StandardAnalyzer or to a null search service;
     * getInstance rebuilds the cached instance while this is set.
     */
    private final boolean retryCreation;

    private final ServiceControl serviceControl;

    /**
     * True only for the indexserver constructor, the only one that sets indexServer and
     * rmiContext; ensurePEAR checks it before methods that need them.
     */
    private final boolean pear;
    
    private IndexServer indexServer = null;
    
    /**
     * Stays null if createRmiContext failed; lookup tries to create it again on demand.
     */
    private Context rmiContext;

    /**
     * Maps Application to a HashMap of index name to instance, guarded by synchronizing on this
     * map. Weak keys let an application's entries be dropped once nothing else references that
     * application.
     */
    private static Map instances = new WeakHashMap();
    
    /**
     * Passed as the variant to getSearchable, it selects the registry name with
     * ".timestateFiltered" appended to the index's searcher name.
     */
    public static String TIMESTATE_FILTERED_VARIANT = "timestateFiltered";
    
    private RemoteLuceneSearchUtil(String indexName) {
        this.pear = true;
        
        this.indexName = indexName;
        
        Application application = ApplicationFactory.getApplication();
        
        this.indexServer = (IndexServer) application.getModule("RemoteIndexServer");

        PEARModuleContainerContainer pmcc = 
            (PEARModuleContainerContainer) application.getModule("PEARModuleContainerContainer");
        
        // Taken from the container of the "indexserver" package; it gates the getters and controls
        // both managed proxies.
        serviceControl = pmcc.getContainerByPackage("indexserver").getContainedModuleControl();

        // The proxy does not hold a remote object yet; LegacyRemoteSearchServiceClient looks one
        // up through lookup when a handle is needed, and IndexServerUnavailableException is passed
        // as the proxy's exception class.
        searchService = (RemoteSearchService) 
            ProxyRemoteServiceManaged.createManagedService(
                            RemoteSearchService.class, 
                            new LegacyRemoteSearchServiceClient(), 
                            (ModuleControl) serviceControl, 
                            IndexServerUnavailableException.class, 
                            "RemoteSearchService",
                            true);
        
        Analyzer tmpAnalyzer = null;
        
        // The nested try blocks separate two failures: the index server not returning a strategy
        // class name (warning) and the strategy not being instantiable or not being a
        // LuceneIndexStrategy (severe). Both leave tmpAnalyzer null.
        try {
            String indexStrategyClassName = indexServer.getIndexStrategyClassName(this.indexName);
            
            try {
                IndexStrategy strategy = 
                    (IndexStrategy) Class.forName(indexStrategyClassName).newInstance();
                
                tmpAnalyzer = ((LuceneIndexStrategy) strategy).getAnalyzer();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not get analyzer for class name '" + 
                        indexStrategyClassName + "', using StandardAnalyzer.", e);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not get indexStrategyClassName for '" + 
                    indexName + "', using StandardAnalyzer.", e);
        }

        // A failure here is only logged; lookup retries later, so construction still succeeds
        // without a context.
        createRmiContext();
        
        // A null analyzer means either lookup failed, so StandardAnalyzer is used and the instance
        // is marked for rebuilding.
        if (null == tmpAnalyzer) {
            analyzer = new StandardAnalyzer();
            retryCreation = true;
        } else {
            analyzer = tmpAnalyzer;
            retryCreation = false;
        }
    }
    
    /**
     * Reads the provider URL and context factory class from the index server's RmiEnvironment and
     * builds a JNDI InitialContext from them. Naming and remote errors are logged and leave
     * rmiContext as it was.
     */
    private void createRmiContext() {

        try {
            RmiEnvironment rmiEnvironment = indexServer.getRmiEnvironment();
            
            Properties env = new Properties();
            env.put(Context.PROVIDER_URL, rmiEnvironment.getProviderUrl());
            env.put(Context.INITIAL_CONTEXT_FACTORY, 
                    rmiEnvironment.getInitialContextFactory());
            
            rmiContext = new InitialContext(env);
        } catch (NamingException e) {
            logger.log(Level.SEVERE, 
                    "Failed to created InitialContext for RMI lookup.", e);
        } catch (RemoteException e) {
            logger.log(Level.SEVERE, "Failed to retrieve RmiEnvironment from indexserver.", e);
        }
    }
    
    /**
     * Client-side constructor. indexServer and rmiContext stay null and pear is false, so
     * getSearchable and updateRemoteSearchable throw UnsupportedOperationException on such
     * instances.
     */
    private RemoteLuceneSearchUtil(RmiSearchClient rmiSearchClient, 
            String indexName)
    {
        boolean partialFail = false;
        this.pear = false;
        
        this.indexName = indexName;
        
        Analyzer tmpAnalyzer;
        try {
            tmpAnalyzer = rmiSearchClient.getAnalyzer(indexName);
        } catch (ServiceNotAvailableException e) {
            logger.log(Level.WARNING, "Could not get analyzer for '" + 
                    indexName + "', using StandardAnalyzer.", e);
            tmpAnalyzer = new StandardAnalyzer();
            partialFail = true;
        }
        this.analyzer = tmpAnalyzer;

        RemoteSearchService tmpSearchService;
        // If this fails, searchService stays null, and getSearchService returns null even while
        // the control is serving.
        try {
            tmpSearchService = rmiSearchClient.getRemoteSearchService(indexName);
        } catch (ServiceNotAvailableException e) {
            logger.log(Level.WARNING, "Could not get searchService for '" + 
                    indexName + "', will return null.", e);
            tmpSearchService = null;
            partialFail = true;
        }
        searchService = tmpSearchService;
        
        this.serviceControl = rmiSearchClient.getServiceControl(); 
        
        // Set if either the analyzer or the search service fell back, so getInstance makes a fresh
        // attempt on its next call.
        this.retryCreation = partialFail;
    }

    /**
     * @param indexName if null will return null
     */
    public static RemoteLuceneSearchUtil getInstance(String indexName) { 
        // A null name returns null and caches nothing.
        if (indexName == null) {
            return null;
        } else {
            // Holding the map lock makes the lookup, creation and storage one step, so concurrent
            // callers for the same application and index get one cached instance.
            synchronized (instances) {
                Application application = ApplicationFactory.getApplication(); 
                
                HashMap applicationInstances = 
                    (HashMap) instances.get(application);
                
                if (applicationInstances == null) {
                    applicationInstances = new HashMap();
                    
                    instances.put(application, applicationInstances);
                }
                
                // Example: if the index server was down on the first call, the instance holds
                // StandardAnalyzer with retryCreation true. The next call builds a new instance
                // and replaces the cached one, while earlier callers keep the old object.
                RemoteLuceneSearchUtil instance =
                    (RemoteLuceneSearchUtil) applicationInstances.get(indexName); 
                
                // Create a new instance if none is cached or the cached one was only partially created
                if (instance == null || instance.retryCreation) {
                    try {
                        RmiSearchClient searchClient = (RmiSearchClient) 
                            application.getModule("RmiSearchClient");
                        instance = new RemoteLuceneSearchUtil(searchClient, indexName);
                    } catch (ConfigReadException e) {
                        // Running inside the indexserver
                        instance = new RemoteLuceneSearchUtil(indexName);
                    }
                    
                    applicationInstances.put(indexName, instance);
                }
                
                return instance;
            }
        }
    }

    /**
     *
     * @return the search service or null if the service is not serving (and the caller understands that
     * there is a problem and responds to that by warning the user).
     */
    public RemoteSearchService getSearchService () {
        // The check is made on every call, so a caller holding this instance sees null during a
        // disconnect and the service again once serving resumes.
        if (!serviceControl.isServing()) {
            logger.logp(Level.WARNING, CLASS, "getSearchService", 
                    "Can not get search service while disconnected.");
            return null;
        }
        
        return searchService;
    }
    
    /**
     * A null variant means the plain searcher name, with no suffix.
     */
    public Searchable getSearchable() {
        return getSearchable(null);
    }
    
    private void ensurePEAR() {
        if (!pear)
            throw new UnsupportedOperationException("This method is " +
            "not supported when using LegacyApplicationFactory.");
    }

    /**
     * Each call does a fresh registry lookup and wraps the result in a new proxy; nothing is
     * cached. For variant "v" the name looked up is the index's remote searcher name plus ".v".
     */
    public Searchable getSearchable(String variant) {
        ensurePEAR();
        if (!serviceControl.isServing()) {
            logger.logp(Level.WARNING, CLASS, "getSearchable", 
                    "Can not get searchable while disconnected");
            return null;
        }
        
        Searchable searchable = null;
        
        // Any failure, including a name missing from the registry, is logged, and the method
        // returns null.
        try {
            String nameInRegistry =
                LuceneIndexHandler.getRemoteSearcherName(this.indexName); 
        
            if (variant != null) {
                nameInRegistry += "." + variant;
            }
            
            Searchable realSearchable = (Searchable) lookup(nameInRegistry);

            // UnupdatableRemoteClient wraps the already looked-up object, so the proxy stays bound
            // to that remote searchable.
            searchable = (Searchable)
                ProxyRemoteServiceManaged.
                createManagedService(Searchable.class, 
                                     new UnupdatableRemoteClient(realSearchable), 
                                     (ModuleControl) serviceControl, 
                                     IndexServerUnavailableException.class, 
                                     "RemoteSearchable",
                                     true);
        } catch (Exception e) {
            logger.logp(Level.SEVERE, 
                    CLASS,
                    "getSearchable",
                    "Could not get remote Searchable for " + this.indexName +
                    ". Perhaps the index server is not configured to use it?",
                    e);
        }
        
        return searchable;
    }
    
    /**
     * Asks the index server to update the remote searchable of the
     * given index.
     * 
     * Failures are logged and not thrown, so the application is
     * able to continue.
     */
    public void updateRemoteSearchable(String indexName) 
    {
        // Needed because indexServer is null on client-side instances.
        ensurePEAR();
      
        try {
            // Uses the index name given as the argument, which may differ from this instance's own
            // index.
            this.indexServer.updateRemoteSearchable(indexName);
        } 
        catch (Exception e) {
            logger.logp(Level.WARNING, CLASS,
                    "refreshSearchable",
                    "Could not get remote searcher for " + indexName, e);
        }
    }

    public boolean isServing () {
        return serviceControl.isServing();
    }
    
    /**
     * Get the analyzer that should be used to create the query to
     * be used when searching.
     * 
     * @return the analyzer of the index
     */
    public Analyzer getAnalyzer()
    {
        return analyzer;
    }

    /**
     * Reads the "committime" field, stored in Lucene DateField string form; returns null when the
     * document has no such field.
     */
    public static Date getCommitDate(Document doc) {
        String commitTimeStr = doc.get("committime");

        if (commitTimeStr != null) {
            Date commitTime = DateField.stringToDate(commitTimeStr);
            return commitTime;
        } else {
            return null;
        }
    }

    /**
     * Same as getCommitDate, but for the "indextime" field.
     */
    public static Date getIndexDate(Document doc) {
        String indexTimeStr = doc.get("indextime");

        if (indexTimeStr != null) {
            Date indexTime = DateField.stringToDate(indexTimeStr);
            return indexTime;
        } else {
            return null;
        }
    }

    public static String getName(Document doc) {
        return doc.get("name");
    }

    /**
     * Returns null when the document has no "contentid" field; otherwise ContentIdFactory parses
     * the string.
     */
    public static ContentId getContentId(Document doc) {
        ContentId id = null;
        
        String contentIdString = doc.get("contentid");
        
        if (contentIdString != null) {
            id = ContentIdFactory.createContentId(contentIdString);
        }

        return id;
    }
    
    /**
     * Inner class, so each lookup uses the enclosing instance's index name and its synchronized
     * lookup and shared rmiContext. It is created only by the indexserver constructor.
     */
    private class LegacyRemoteSearchServiceClient extends LegacyRemoteClient {
    	
		@Override
		public Object createRemoteHandle() throws CMSServiceUnavailableException {
			// Every failure, including a naming error, becomes CMSServiceUnavailableException for
			// the managed proxy.
			try {
				String nameInRegistry =
					LuceneIndexHandler.getRemoteSearchServiceName(indexName);
	
				return lookup(nameInRegistry);
			} catch (Exception e) {
				throw new CMSServiceUnavailableException(e);
			}
		}

        /**
         * Adds ServiceNotAvailableRuntimeException to the cases the base client already treats as
         * worth retrying.
         */
        @Override
        public boolean isRetryException(Exception e) {
    		return super.isRetryException(e) || 
    		(e instanceof ServiceNotAvailableRuntimeException);
        }
	}
    
    
    /**
     * Passed to the managed proxies as their exception class.
     */
    public static class IndexServerUnavailableException extends RemoteException {
        public IndexServerUnavailableException(String m) {
            super(m);
        }
                
        public IndexServerUnavailableException(String msg, Throwable rootCause) {
            super(msg, rootCause);
        }
    }

    /**
     * Synchronized so that rebuilding the context and using it cannot interleave between threads;
     * it rebuilds the context first if the earlier attempt left it null.
     */
    private synchronized Object lookup(String name) throws NamingException {
        if (rmiContext == null) {
            createRmiContext();
        }
        return rmiContext.lookup(name);
    }
}
