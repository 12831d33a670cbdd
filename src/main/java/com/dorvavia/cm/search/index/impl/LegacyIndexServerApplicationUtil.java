/*
 * Resolves the search service, index server, index names and analyzer for a web application, first
 * through RMI client components named by servlet init parameters and then from the local
 * application's "RemoteIndexServer" module or RemoteLuceneSearchUtil. Each lookup swallows
 * ApplicationException from the RMI path and falls back. A management ServiceNotAvailableException
 * is rethrown as the pear one, so a client that exists but cannot reach its server is reported
 * rather than hidden by the fallback. During fallback, IllegalStateException from the application
 * factory becomes ApplicationException.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.search.index.RemoteLuceneSearchUtil;
import com.dorvavia.cm.search.index.RmiSearchClient;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.strategy.IndexStrategy;
import com.dorvavia.cm.search.index.strategy.LuceneIndexStrategy;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;

import java.rmi.RemoteException;

import javax.servlet.ServletContext;

import org.apache.lucene.analysis.Analyzer;

public class LegacyIndexServerApplicationUtil
{
    /**
     * Init parameter naming the search client component; if unset, getPafSearchClient uses
     * "search_rmiClient".
     */
    private static final String SEARCH_CLIENT_NAME_PROP = "p.SearchClientName";
    /**
     * Init parameter naming the indexer client component; if unset,
     * RmiIndexerClient.DEFAULT_COMPOUND_NAME is used, which evaluates to
     * "search_rmiIndexerClient".
     */
    private static final String INDEXER_CLIENT_NAME_PROP = "p.RmiIndexerClientName";

    public static RemoteSearchService getRemoteSearchService(ServletContext servletContext, String indexName)
            throws ApplicationException
    {
        RemoteSearchService searchService = null;
        try {
            searchService = getPafRemoteSearchService(servletContext, indexName);
        }
        catch (ApplicationException e) {
            // Never mind.
        }
        catch (ServiceNotAvailableException e) {
            throw new com.dorvavia.pear.impl.ServiceNotAvailableException("Service not available.", e);
        }
        // Reached both when the client lookup threw ApplicationException and when the client
        // returned null for this index.
        if (searchService == null) {
            try {
                // Local fallback; an IllegalStateException from it is reported as
                // ApplicationException.
                searchService =
                        RemoteLuceneSearchUtil.getInstance(indexName)
                                .getSearchService();
            }
            catch (IllegalStateException ex) {
                // Not created yet.
                throw new ApplicationException("Application not created yet.", ex);
            }
        }
        return searchService;
    }

    public static IndexServer getIndexServer(ServletContext servletContext) throws ApplicationException {
        IndexServer indexServer = null;
        try {
            // The RMI path yields the proxy from RmiIndexerClient.getIndexServer, which throws
            // ServiceNotAvailableException when that client is running but not connected.
            indexServer = getPafIndexerClient(servletContext).getIndexServer();
        }
        catch (ApplicationException ex) {
            // Rmi-client not available, try memory.
        }
        catch (ServiceNotAvailableException ex) {
            throw new com.dorvavia.pear.impl.ServiceNotAvailableException("Service not available.", ex);
        }

        // Reached after a swallowed ApplicationException; the "RemoteIndexServer" module must
        // implement IndexServer for the cast below.
        if (indexServer == null) {
            try {
                indexServer =
                        (IndexServer) ApplicationFactory.getApplication()
                                .getModule("RemoteIndexServer");
            }
            catch (IllegalStateException ex) {
                // Not created yet.
                throw new ApplicationException("Application not created yet.", ex);
            }
        }

        return indexServer;
    }

    public static String[] getIndexNames(ServletContext servletContext) throws ApplicationException {
        String[] indexNames = null;
        try {
            indexNames = getPafSearchClient(servletContext).getIndexNames();
        }
        catch (ApplicationException ex) {
            // Never mind.
        }
        catch (ServiceNotAvailableException ex) {
            throw new com.dorvavia.pear.impl.ServiceNotAvailableException("Service not available.", ex);
        }

        if (indexNames == null) {
            try {
                IndexServer indexServer =
                        (IndexServer) ApplicationFactory.getApplication()
                                .getModule("RemoteIndexServer");
                // If the module is absent, indexNames stays null and null is returned.
                if (indexServer != null) {
                    indexNames = indexServer.getIndexNames();
                }
            }
            catch (IllegalStateException ex) {
                // Not created yet.
                throw new ApplicationException("Application not created yet.", ex);
            }
            catch (RemoteException e) {
                // The in-process call still declares RemoteException, which is wrapped here.
                throw new ApplicationException("Cannot get remote index names.", e);
            }
        }

        return indexNames;
    }

    /**
     * Looks up the configured component and casts it to RmiSearchClient; an ApplicationException
     * from the lookup reaches the caller with no fallback.
     */
    public static RmiSearchClient getPafSearchClient(ServletContext servletContext)
            throws ApplicationException
    {
        String clientName = servletContext.getInitParameter(SEARCH_CLIENT_NAME_PROP);
        if (clientName == null) {
            clientName = "search_rmiClient";
        }
        return (RmiSearchClient) InternalApplicationUtil
                .getPafApplicationComponent(servletContext, clientName);

    }

    /**
     * Same lookup as getPafSearchClient, but for the indexer client component.
     */
    private static RmiIndexerClient getPafIndexerClient(ServletContext servletContext)
            throws ApplicationException
    {
        String clientName = servletContext.getInitParameter(INDEXER_CLIENT_NAME_PROP);
        if (clientName == null) {
            clientName = RmiIndexerClient.DEFAULT_COMPOUND_NAME;
        }
        return (RmiIndexerClient) InternalApplicationUtil
                .getPafApplicationComponent(servletContext, clientName);
    }

    /**
     * No fallback here: both exception types reach the caller, which is how getRemoteSearchService
     * tells an absent client from an unreachable one.
     */
    public static RemoteSearchService getPafRemoteSearchService(
            ServletContext servletContext, String indexName)
            throws ApplicationException, ServiceNotAvailableException
    {
        return getPafSearchClient(servletContext).getRemoteSearchService(indexName);
    }

    /**
     * Prefers the analyzer reported by the search client; otherwise builds one from the index's
     * strategy class on the local index server.
     */
    public static Analyzer getAnalyzer(ServletContext servletContext, String indexName)
            throws ApplicationException
    {
        Analyzer analyzer = null;
        try {
            analyzer = getPafSearchClient(servletContext).getAnalyzer(indexName);
        }
        catch (ApplicationException ex) {
            // Never mind.
        }
        catch (ServiceNotAvailableException ex) {
            throw new com.dorvavia.pear.impl.ServiceNotAvailableException("Service not available.", ex);
        }

        if (analyzer == null) {
            try {
                IndexServer indexServer =
                        (IndexServer) ApplicationFactory.getApplication()
                                .getModule("RemoteIndexServer");
                if (indexServer != null) {
                    String className = indexServer
                            .getIndexStrategyClassName(indexName);

                    // Creates a new strategy through its public no-argument constructor on every
                    // fallback call, and the analyzer comes from that instance.
                    IndexStrategy strategy =
                            (IndexStrategy) Class.forName(className).newInstance();

                    // A strategy that is not a LuceneIndexStrategy leaves analyzer null, and null
                    // is returned.
                    if (strategy instanceof LuceneIndexStrategy) {
                        analyzer = ((LuceneIndexStrategy) strategy).getAnalyzer();
                    }
                }

            }
            catch (RemoteException e) {
                throw new ApplicationException("Cannot get remote analyzer.", e);
            }
            catch (Exception e) {
                throw new ApplicationException("Cannot instantiate remote analyzer.", e);
            }
        }

        return analyzer;
    }
}
