package com.dorvavia.cm.search.index;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.cm.search.SearchClient;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.lucene.analysis.Analyzer;

/**
 * An ApplicationComponent that can be used by components that want to perform
 * searches in Lucene indexes over RMI. Can be used in the application by adding
 * it as a component to the application.
 * 
 * You will need:
 * <ul>
 * <li>A running index server with the index strategies being used configured.</li>
 * </ul>
 * 
 * Dependencies:
 * <ul>
 * <li>If the {@link #init(Application)} method gets called, the application in the argument should contain
 * this component under its compound name.
 * </ul>
 * 
 */
@PublicApi
public final class RmiSearchClient implements SearchClient
{
    /** The default name of the module in the application module. */
    public static final String DEFAULT_MODULE_NAME = "search";

    /** The default name of the component in the application module. */
    public static final String DEFAULT_COMPONENT_NAME = "rmiClient";

    /** The default compound name of the component in the application module. */
    public static final String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME +
    "_" + DEFAULT_COMPONENT_NAME;
    
    /**
     * All state and behaviour live here; this class only delegates, and getServiceControl hands
     * out this same object.
     */
    private final RmiSearchClientImpl _impl;
    
    /**
     * Construct a new RmiSearchClient using the {@link RmiSearchClient#DEFAULT_MODULE_NAME} and
     * {@link RmiSearchClient#DEFAULT_COMPONENT_NAME}<p>
     */
    public RmiSearchClient()
    {
        // DEFAULT_COMPOUND_NAME, "search_rmiClient", is built from these same two defaults joined
        // by an underscore.
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME);
    }
    
    /**
     * Construct a new RmiSearchClient with the specified module name and component name.
     * 
     * @param moduleName The name of the module the ApplicationComponent has in the application
     * module.
     * @param componentName The name of the component the ApplicationComponent has in the
     * application module.
     * @throws IllegalArgumentException If one or both of the arguments are null .
     */
    public RmiSearchClient(String moduleName, String componentName)
    throws IllegalArgumentException
    {
        _impl = new RmiSearchClientImpl(moduleName, componentName);
    }
    
    /**
     * Set the context of the RMI registry that the client should connect to. See the constructor of
     * {@link RmiEnvironment} for more information.
     * 
     * @param rmiEnvironment the rmi environment to set
     * 
     * @throws IllegalApplicationStateException If the environment can not be set in the current
     *         application state.
     * @throws IllegalArgumentException If the argument is null.
     */
    public void setRmiEnvironment(RmiEnvironment rmiEnvironment)
        throws IllegalApplicationStateException, IllegalArgumentException
    {
        // Whether this is allowed depends on the application state kept by the implementation.
        _impl.setRmiEnvironment(rmiEnvironment);
    }
    
    public RmiEnvironment getRmiEnvironment()
    {
        return _impl.getRmiEnvironment();
    }
    
    /**
     * Read the context for connecting to the RMI registry from the specified connection
     * properties. The {@link RmiEnvironment} can also be set manually using
     * {@link #setRmiEnvironment(RmiEnvironment)}.
     * 
     * @throws IllegalApplicationStateException If the connection properties can not be read in
     * the current application state.
     * @throws ConnectionPropertiesConfigurationException If the configuration is incorrect.
     */
    public void readConnectionProperties(ConnectionProperties in)
        throws IllegalApplicationStateException,
               ConnectionPropertiesConfigurationException
    {
        _impl.readConnectionProperties(in);
    }
    
    /**
     * Get the remote search service for the specified index. I.e. the remote object implementing
     * the {@link RemoteSearchService} at the IndexServer.
     * 
     * @param indexName The name of the index. 
     * @return The remote search service handle.
     * 
     * @throws ApplicationNotRunningException If the application is not running.
     * @throws IllegalArgumentException If the argument is null.
     * @throws ServiceNotAvailableException If the remote search service could not be reached
     * 		   
     */
    public RemoteSearchService getRemoteSearchService(String indexName)
        throws ServiceNotAvailableException, ApplicationNotRunningException, IllegalArgumentException 
    {
        // RemoteLuceneSearchUtil catches the ServiceNotAvailableException from here and marks its
        // cached instance for rebuilding.
        return _impl.getRemoteSearchService(indexName);
    }
    
    /**
     * @return The configured index names at the IndexServer.
     * @throws ServiceNotAvailableException If the index server is not available.
     */
    public String[] getIndexNames() throws ServiceNotAvailableException{
    	return _impl.getIndexNames();
    }

    /**
     * Get the analyzer of the specified index.
     * 
     * @param indexName The name of the index.
     * @return The analyzer of the specified index.
     * 
     * @throws ServiceNotAvailableException If the analyzer can not be reached.
     * @throws ApplicationNotRunningException If the application is not running.
     * @throws IllegalArgumentException If the argument is null.
     * @throws ClassCastException If the analyzer could not be retrieved.
     * @throws IndexStrategyInstantiatonException If the index strategy of the index
     * could not be instantiated.
     */
    public Analyzer getAnalyzer(String indexName)
        throws ServiceNotAvailableException, ApplicationNotRunningException,
               IllegalArgumentException, ClassCastException,
               IndexStrategyInstantiatonException
    {
        // RemoteLuceneSearchUtil falls back to StandardAnalyzer on ServiceNotAvailableException
        // from here, but the other declared exceptions are not caught there.
        return _impl.getAnalyzer(indexName);
    }
    
    /**
     * For debugging purposes.
     */
    public String toString()
    {
        // Also used in the init error message to name the component.
        return getCompoundName();
    }

    /////////////////////////////////////////////////////////////////////////
    // Implementation of the ApplicationComponent interface
    /////////////////////////////////////////////////////////////////////////

    public boolean init(Application application)
        throws IllegalArgumentException, InitFailedException
    {
        // Null is rejected first so getApplicationComponent is never called on null.
        if (application == null) {
            throw new IllegalArgumentException("Null application not allowed.");
        } else if (application.getApplicationComponent(getCompoundName()) != this) {
            throw new IllegalArgumentException(
                    "Application does not contain this ApplicationComponent ("
                    + "'" + this + "')" + ".");
        }

        return _impl.init(application);
    }

    public boolean destroy()
    {
        // Goes straight to the implementation, with no check of the application.
        return _impl.destroy();
    }

    public String getComponentName()
    {
        return _impl.getComponentName();
    }

    public String getCompoundName()
    {
        return _impl.getCompoundName();
    }

    public String getModuleName()
    {
        return _impl.getModuleName();
    }

    public ApplicationComponentControl getServiceControl()
    {
        // The same object as _impl, so the service status and the delegated calls share state.
        return _impl;
    }

}
