/*
 * Gives callers the remote search service and the analyzer for each index of an index server,
 * which is found through the component's RMI context. The list of index names is fetched only
 * while connected, then sorted and cached. getAnalyzer and getRemoteSearchService both check their
 * argument against that list, then cache one result per index under the lock of their own map.
 * Each remote search service is a proxy around an inner client that looks up the remote object by
 * name. On a communication failure that client drops the handle and marks the whole component
 * disconnected and not serving. Connecting only checks that the index server answers.
 */
package com.dorvavia.cm.search.index;

import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.application.RmiApplicationComponentImpl;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.cm.search.index.impl.IndexServer;
import com.dorvavia.cm.search.index.impl.LuceneIndexHandler;
import com.dorvavia.cm.search.index.impl.RemoteSearchServiceCounterWrapper;
import com.dorvavia.cm.search.index.impl.SearchServiceStatistics;
import com.dorvavia.cm.search.index.impl.SearchServiceStatisticsMBean;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.search.ServiceTemporarilyOverloadedException;
import com.dorvavia.cm.search.index.strategy.IndexStrategy;
import com.dorvavia.cm.search.index.strategy.LuceneIndexStrategy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.FailureHandler;
import com.dorvavia.management.ProxyServiceControlledRemoteApi;
import com.dorvavia.management.RemoteClient;
import com.dorvavia.management.ServiceControlStatusProvider;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.management.ServiceNotAvailableRuntimeException;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.lucene.analysis.Analyzer;

public class RmiSearchClientImpl extends RmiApplicationComponentImpl
    implements ServiceControlStatusProvider
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Holds one wrapped proxy per index name. This class removes no entries, so a proxy built once
     * is reused after a reconnect.
     */
    private final HashMap<String, RemoteSearchService> _remoteSearchServices;
    /**
     * Holds one analyzer per index name, built on first request from the strategy class that the
     * index server names.
     */
    private final HashMap<String, Analyzer> _analyzers;
    /**
     * Holds the index names, sorted. An empty array means not yet loaded. It is guarded by
     * _indexNamesLock and only ever replaced as a whole.
     */
    private String[] _indexNames;
    private final Object _indexNamesLock = new Object();

    protected RmiSearchClientImpl(String moduleName, String componentName)
        throws IllegalArgumentException
    {
        super(moduleName, componentName, "Will not be able to serve when disconnected.");

        _remoteSearchServices = new HashMap<String,RemoteSearchService>();
        _analyzers = new HashMap<String,Analyzer>();
        _indexNames = new String[] {};
    }

    public String[] getIndexNames()
        throws ServiceNotAvailableException
    {
        // Returns a copy so callers cannot reorder the cached array, which checkIndexName searches
        // with binarySearch and which must therefore stay sorted.
        return getAvailableIndexNames().clone();
    }

    public Analyzer getAnalyzer(String indexName)
        throws ServiceNotAvailableException, ApplicationNotRunningException,
               IllegalArgumentException, ClassCastException,
               IndexStrategyInstantiatonException
    {
        // Fails before any remote call unless the component is running. The name check below may
        // itself trigger the fetch of the index names.
        ensureStateRunning();

        checkIndexName(indexName);
        
        // The map's lock is held across the remote lookup and the class loading, so concurrent
        // first requests wait and each index gets exactly one analyzer instance.
        synchronized (_analyzers) {
            Analyzer analyzer = _analyzers.get(indexName);
            if (analyzer != null) {
                return analyzer;
            }

            String indexStrategyClassName = null;
            IndexStrategy strategy;

            try {
                indexStrategyClassName =
                    lookupIndexServer().getIndexStrategyClassName(indexName);
                strategy = null;
            } catch (Exception e) {
                // A failure to reach the index server marks the component disconnected and not
                // serving before the caller sees the exception.
                handleFailureForReal(null);
                throw new ServiceNotAvailableException("Could not get index strategy name " +
                                                       "from indexserver.");
            }
            
            try {
                // Loads the class through the thread's context class loader, so it needs a public
                // no-argument constructor. Any loading or instantiation error becomes
                // IndexStrategyInstantiatonException with the cause attached.
                strategy = (IndexStrategy)
                        Thread.currentThread().getContextClassLoader().
                        loadClass(indexStrategyClassName).newInstance();
            } catch (Exception e) {
                throw new IndexStrategyInstantiatonException("Failed to instantiate " +
                        "index strategy '" + indexStrategyClassName + "'.", e);
            }
            
            // The strategy must be a LuceneIndexStrategy. Any other type throws ClassCastException
            // here, and nothing is cached.
            analyzer = ((LuceneIndexStrategy) strategy).getAnalyzer();
            _analyzers.put(indexName, analyzer);

            return analyzer;
        }
    }
    
    public RemoteSearchService getRemoteSearchService(String indexName)
        throws ServiceNotAvailableException,
               ApplicationNotRunningException,
               IllegalArgumentException
    {
        ensureStateRunning();

        checkIndexName(indexName);

        synchronized (_remoteSearchServices) {
            RemoteSearchService searchService =
                _remoteSearchServices.get(indexName);

            if (searchService != null) {
                return searchService;
            }

            RemoteSearchServiceClient remoteClient =
                new RemoteSearchServiceClient(indexName);

            try {
                // remoteClient is passed both as the RemoteClient and as the FailureHandler, so
                // its handleFailure decides which call failures disconnect the component.
                RemoteSearchService proxySearchService =
                    (RemoteSearchService)
                    ProxyServiceControlledRemoteApi.create(
                        RemoteSearchService.class, remoteClient,
                        remoteClient, this, getCompoundName(),
                        ServiceNotAvailableException.class);

                SearchServiceStatistics statistics =
                    new SearchServiceStatistics();

                // Callers get the counter wrapper around the proxy, built with this index's own
                // statistics object.
                searchService =
                    new RemoteSearchServiceCounterWrapper(
                        proxySearchService,
                        new SearchServiceStatistics[] {statistics});

                // The same statistics object is registered twice under "Statistics" and the index
                // name: once at INFO detail through SearchServiceStatisticsMBean, and once at FINE
                // detail with no interface given.
                addManagedBean(
                    new StandardDescriptiveManagedBean(
                        SearchServiceStatisticsMBean.class,
                        statistics,
                        DetailLevel.INFO,
                        "Statistics",
                        indexName));

                addManagedBean(
                    new StandardDescriptiveManagedBean(
                        null,
                        statistics,
                        DetailLevel.FINE,
                        "Statistics",
                        indexName));

                // The service is cached only after the proxy and both beans were created. On
                // NoSuchMethodException nothing is cached and null is returned.
                _remoteSearchServices.put(indexName, searchService);
            } catch (NoSuchMethodException e) {
                LOG.log(Level.SEVERE, "Bug, this should never happend.");
            }

            return searchService;
        }
    }
    
    protected void doInitAfterRmiInit()
    {
    }

    protected void doDestroy()
    {
    }

    @Override
    protected void doConnect() throws Exception
    {
        // connect by just checking if there's a server - no need to do
        // anything with it
        lookupIndexServer().getName();
        
        // and flag connection as successful
        setConnected();
    }

    protected void doStartServing()
    {
        setServing();
    }

    protected void doStopServing()
    {
        setNotServing();
    }

    protected void doDisconnect()
    {
        setDisconnected();
    }

    protected boolean needConnectToServe()
    {
        // Serving requires a successful connect first.
        return true;
    }

    public boolean isProxyConnected()
    {
        // Reports the proxy as connected exactly while the component is serving.
        return isServing();
    }

    /**
     * Per-index client: supplies the remote handle for the proxy and sorts failures into lost
     * connection or not.
     */
    private class RemoteSearchServiceClient extends RemoteClient
        implements FailureHandler
    {
        String _indexName;
        
        public RemoteSearchServiceClient(String indexName)
        {
            // The client name joins the component's compound name and the index name, e.g. the
            // compound name plus " products".
            super (RmiSearchClientImpl.this.getCompoundName() + " " + indexName);
            _indexName = indexName;
        }

        public Object createRemoteHandle()
            throws ServiceNotAvailableException
        {
            try {
                String remoteName =
                    LuceneIndexHandler.getRemoteSearchServiceName(_indexName);
                
                // The lookup name comes from LuceneIndexHandler for this index. narrow converts
                // the RMI-IIOP stub to RemoteSearchService.
                Object o = RmiSearchClientImpl.this.getRmiContext().lookup(remoteName);

                return PortableRemoteObject.narrow(o, RemoteSearchService.class);
            } catch (Exception e) {
                // Any lookup or narrowing failure is reported as the service not being available.
                throw new ServiceNotAvailableException(e);
            }
        }

        public ServiceNotAvailableException handleFailure(Object implementor,
                                                          Throwable throwable)
        {
            // A failure whose cause is ServiceTemporarilyOverloadedException never counts as a
            // lost connection. For example, a RemoteException wrapping an overload returns null
            // and keeps the handle.
            if (!(throwable.getCause() instanceof
                    ServiceTemporarilyOverloadedException) &&
                (throwable instanceof RemoteException ||
                 throwable instanceof ServiceNotAvailableException ||
                 throwable instanceof ServiceNotAvailableRuntimeException)) {

                // Dropping the handle makes the next call look it up again.
                dropRemoteHandle(implementor);

                return handleFailureForReal(throwable);
            } else {
                // Other failures leave both the handle and the connection state unchanged.
                return null;
            }
        }
    }

    private ServiceNotAvailableException handleFailureForReal(Throwable throwable)
    {
        // One failing index takes the whole component out of the connected and serving states, and
        // so affects every index.
        setDisconnectedAndNotServing();

        String msg = "Communication failure for " + getCompoundName() +
            " status is now " + toString() + ".";
        // throwable is null when called from getAnalyzer or getAvailableIndexNames.
        LOG.log(Level.WARNING, msg, throwable);

        return new ServiceNotAvailableException(msg, throwable);
    }

    private IndexServer lookupIndexServer() throws NamingException
    {
        // The index server is looked up by a fixed name on every call and is never cached.
        Object o = getRmiContext().lookup("dorvavia.IndexServer");

        return (IndexServer) PortableRemoteObject.narrow(o, IndexServer.class);
    }

    private void checkIndexName(String indexName)
        throws ServiceNotAvailableException, IllegalArgumentException
    {
        if (indexName == null) {
            throw new IllegalArgumentException("'indexName' can not be null.");
        }

        // binarySearch relies on getAvailableIndexNames returning a sorted array. A negative
        // result means the name is absent.
        if (Arrays.binarySearch(getAvailableIndexNames(), indexName) < 0) {
            throw new IllegalArgumentException("indexName '" + indexName +
                                               "' not present in list.");
        }
    }

    private String[] getAvailableIndexNames()
        throws ServiceNotAvailableException
    {
        synchronized (_indexNamesLock) {
            // Empty counts as not loaded, so until the server returns at least one name, every
            // call asks it again.
            if (_indexNames.length == 0) {
                if (isConnected()) {
                    try {
                        // The names are cloned, sorted, then assigned, so the field only ever
                        // holds a sorted array.
                        String[] names =
                                lookupIndexServer().getIndexNames().clone();
                        Arrays.sort(names);
                        _indexNames = names;
                    } catch (Exception e) {
                        // On failure the component becomes disconnected and not serving, and the
                        // cached list stays empty, so the next call retries.
                        handleFailureForReal(null);
                        throw new ServiceNotAvailableException("Could not " +
                                "get list of indexes from indexserver.");
                    }
                } else {
                    // While not connected this throws without any remote call and without changing
                    // state.
                    throw new ServiceNotAvailableException("Can not get " +
                            "list of available indexes from indexserver, " +
                            "state is " + toString() + ".");
                }
            }

            return _indexNames;
        }
    }
}
