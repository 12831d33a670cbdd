/*
 * Builds, configures and starts the web application's components when the servlet context starts,
 * and unregisters its managed beans when the context stops. contextInitialized creates a
 * StandardApplication with a wrapped managed bean registry, adds the CM client, a status reporter,
 * two Solr search clients, optional clients switched by init parameters, and an update cache. It
 * then reads connection properties, applies the "dorvavia" resource config, sets the disk cache
 * directory and calls init. After init it attaches the system inbox listener to the management
 * service, registers managed beans and hands the application and helper objects to the servlet
 * context. contextDestroyed relies on the two fields that startup assigns.
 */
package com.dorvavia.cm.app.servlet;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationStatusReporter;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.application.config.ResourceConfig;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.cache.LRUSynchronizedUpdateCache;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.inbox.impl.InboxUpdateListener;
import com.dorvavia.cm.app.inbox.impl.SystemInbox;
import com.dorvavia.cm.app.inbox.impl.SystemInboxBean;
import com.dorvavia.cm.app.inbox.impl.SystemInboxBeanImpl;
import com.dorvavia.cm.app.servlet.impl.GuiApplicationUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClientBase;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.DiskCacheSettings;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.cm.search.index.RmiSearchClient;
import com.dorvavia.cm.search.index.impl.RmiIndexerClient;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.metrics.impl.OrchidMetricsBean;
import com.dorvavia.gui.orchid.metrics.impl.OrchidMetricsBeanImpl;
import com.dorvavia.gui.orchid.session.impl.GuiStatistics;
import com.dorvavia.gui.orchid.session.impl.GuiStatisticsBean;
import com.dorvavia.gui.orchid.session.impl.GuiStatisticsBeanProvider;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.ManagedBeanRegistryWithUnregisterAll;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.poll.client.PollClient;
import com.dorvavia.search.solr.PostFilteredSolrSearchClient;
import com.dorvavia.search.solr.SolrIndexName;
import com.dorvavia.search.solr.SolrSearchClient;
import com.dorvavia.service.cm.api.management.ManagementService;
import com.dorvavia.service.cm.api.server.ChangeListUpdateListenerManager;
import com.dorvavia.service.cm.standard.content.ContentUpdateListenerManager;
import com.dorvavia.statistics.client.StatisticsClient;
import com.dorvavia.statistics.message.logging.UDPLogMsgClient;
import com.dorvavia.textmining.TextMiningClientInContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Configures the application context with the components it needs.
 */
public class DorvaviaServletContextListener implements ServletContextListener {

    /**
     * Use this init parameter to enable or disable the index server connection.
     * If the parameter is not set, the index server will be connected to.
     */
    private static final String INDEX_SERVER_ENABLED_INIT_PARAMETER = "indexServerEnabled";
    /**
     * Each of these init parameters turns its client off only when set to a value Boolean.valueOf
     * reads as false; a missing parameter leaves the client on (see isComponentEnabled).
     */
    private static final String UDP_LOG_MSG_CLIENT_ENABLED_INIT_PARAMETER = "udpLogMsgClientEnabled";
    private static final String STATISTICS_CLIENT_ENABLED_INIT_PARAMETER = "statisticsServerEnabled";
    private static final String POLL_CLIENT_ENABLED_INIT_PARAMETER = "pollServerEnabled";
    /**
     * The bean name is appended to this prefix in the warning logs of registerManagedBean.
     */
    private static final String UNABLE_TO_REGISTER_M_BEAN = "Unable to register mBean. ";

    /**
     * Assigned in contextInitialized and read again by contextDestroyed for teardown.
     */
    private Application application;

    private static final Logger LOG = LogUtil.getLog();
    /**
     * This is the same object installed as the application's registry, so registerManagedBean
     * reaches it through application.getManagedBeanRegistry().
     */
    private ManagedBeanRegistryWithUnregisterAll managedBeanRegistryWithUnregisterAll;
    
    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
     */
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext sc = sce.getServletContext();

        try {
            application = new StandardApplication(ApplicationServletUtil.getApplicationName(sc));

            // wrap the managed bean registry so that we can unregister all registered beans when the application shuts down
            managedBeanRegistryWithUnregisterAll = new ManagedBeanRegistryWithUnregisterAll(ApplicationServletUtil.getManagedBeanRegistry());
            application.setManagedBeanRegistry(managedBeanRegistryWithUnregisterAll);
            
            ConnectionProperties connectionProperties = ApplicationServletUtil.getConnectionProperties(sc);
            // The CM client is created first because the status reporter, both Solr clients, the
            // system inbox, the disk cache setup, the metrics flag and the GUI setup all take it.
            CmClientBase cmClient = HttpCmClientHelper.createAndAddToApplication(application, connectionProperties); 
            

            application.addApplicationComponent(new ApplicationStatusReporter(cmClient));
            
            // Both Solr clients share the first constructor argument and the CM client, but differ
            // in component name and index name ("public" vs "internal"). Only the post-filtered
            // internal client is passed to the system inbox.
            SolrSearchClient solrSearchClientPublic = new SolrSearchClient("search", "solrClientPublic", cmClient);
            solrSearchClientPublic.setIndexName(new SolrIndexName("public"));
            application.addApplicationComponent(solrSearchClientPublic);
            
            PostFilteredSolrSearchClient solrSearchClientInternal = 
                new PostFilteredSolrSearchClient("search", "solrClientInternal", cmClient);
            solrSearchClientInternal.setIndexName(new SolrIndexName("internal"));
            application.addApplicationComponent(solrSearchClientInternal);
            
            RmiSearchClient searchClient = null;
            
            // The RMI search client and the indexer client are added together under the single
            // indexServerEnabled parameter.
            if (isComponentEnabled(sc, INDEX_SERVER_ENABLED_INIT_PARAMETER)) {
            	searchClient = new RmiSearchClient();
            	application.addApplicationComponent(searchClient);
            	application.addApplicationComponent(new RmiIndexerClient());
            }

            StatisticsClient statisticsClient = null;
            PollClient pollClient = null;
            UDPLogMsgClient logMsgClient = null;
            
            if (isComponentEnabled(sc, STATISTICS_CLIENT_ENABLED_INIT_PARAMETER)) {
            	statisticsClient = new StatisticsClient();
            	application.addApplicationComponent(statisticsClient);
            }

            // If this client is disabled, pollClient stays null and is passed to
            // GuiApplicationUtil.setUp as null.
            if (isComponentEnabled(sc, POLL_CLIENT_ENABLED_INIT_PARAMETER)) {
            	pollClient = new PollClient();
            	application.addApplicationComponent(pollClient);
            }
            
            if (isComponentEnabled(sc, UDP_LOG_MSG_CLIENT_ENABLED_INIT_PARAMETER)) {
            	logMsgClient = new UDPLogMsgClient();
            	application.addApplicationComponent(logMsgClient);
            }

            LRUSynchronizedUpdateCache syncCache = new LRUSynchronizedUpdateCache();
            application.addApplicationComponent(syncCache);
            
			// The inbox is created and stored with the context before init, but its update
			// listener is attached to the management service only after application.init.
			SystemInbox systemInbox = new SystemInbox(cmClient, 
                    solrSearchClientInternal);
            SystemInbox.setSystemInbox(sc, systemInbox);
            

            // Connection properties and the resource config are applied only after every component
            // has been added, and before init.
            application.readConnectionProperties(connectionProperties);

            ResourceConfig config = new ResourceConfig("dorvavia");
            config.apply(application);

            // The settings are read from the client, their base directory is set from the context,
            // the application name and the module name, and they are then written back before
            // init.
            DiskCacheSettings settings = cmClient.getDiskCacheSettings();

            ApplicationServletUtil.configureDiskCacheBaseDir(
                    sce.getServletContext(), settings,
                    application.getName(), cmClient.getModuleName());

            cmClient.setDiskCacheSettings(settings);
            
            // Everything below this call runs against the initialised application.
            application.init();

            InboxUpdateListener inboxUpdateListener = systemInbox.getListener();
            
            // The management service is cast to two listener-manager interfaces. A
            // ClassCastException would escape this method, because only the two checked exceptions
            // below are caught.
            ManagementService managementService = cmClient.getContentRepository().getManagementService();
                        
            ((ContentUpdateListenerManager) managementService).addContentUpdateListener(inboxUpdateListener);
            ((ChangeListUpdateListenerManager) managementService).addChangeListUpdateListener(inboxUpdateListener);               
            
            registerGuiStatisticsMbean(application, sc);

            ApplicationServletUtil.setApplication(sc, application);

            GuiApplicationUtil.setUp(application, cmClient, pollClient, sce);

        	new TextMiningClientInContext().setupClientInContext(sc, connectionProperties);

        	registerManagedBean(application, new SystemInboxBeanImpl(systemInbox), 
        	        new StandardManagedBeanName(application, "admingui", 
        	                DetailLevel.FINE, null, "SystemInbox"),
                    SystemInboxBean.class);

        	// The metrics flag is read once at startup. The same bean is stored as a context
        	// attribute under the OrchidMetricsBean interface name and is also registered as a
        	// managed bean.
        	OrchidMetricsBeanImpl orchidMetrics = new OrchidMetricsBeanImpl(isMetricsEnabled(cmClient));
        	sc.setAttribute(OrchidMetricsBean.class.getName(), orchidMetrics);

        	registerManagedBean(application, orchidMetrics, 
        			new StandardManagedBeanName(application, "admingui", 
        					DetailLevel.FINE, null, "OrchidMetrics"),
        					OrchidMetricsBean.class);

        	
            
        } catch (IllegalApplicationStateException e) {
            // An illegal application state aborts startup with an unchecked exception. A
            // connection-properties failure is only logged, and every remaining step in the try
            // block is skipped.
            throw new RuntimeException(
                    "This is a programming error, should never happen.", e);
        } catch (ConnectionPropertiesException e) {
            LOG.log(Level.SEVERE, 
                    "Could not get, read or apply connection properties.", e);
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
     */
    public void contextDestroyed(ServletContextEvent sce) {
        // GUI teardown runs first, then every bean registered through the wrapped registry is
        // unregistered.
        GuiApplicationUtil.tearDown(application, sce);
        managedBeanRegistryWithUnregisterAll.unregisterAllManagedBeans();
    }

    /**
     * Examples: "TRUE" gives true, "yes" or "1" gives false, and an unset parameter gives true.
     */
    private boolean isComponentEnabled(ServletContext sc, String enabledParameter) {
        String enabled = sc.getInitParameter(enabledParameter);
        
        if (enabled != null) {
            return Boolean.valueOf(enabled);
        } else {
            return true;
        }
    }

    /**
     * Reads the "value" entry of the "logMetrics" component on the content with external id
     * "p.config.OrchidMetricsConfig". Any CMException yields false, and false is also the fallback
     * passed to StringUtil.toBool.
     */
    private boolean isMetricsEnabled(CmClientBase cmClient) {
    	try {
			ContentRead c = cmClient.getCMServer().getContent(new ExternalContentId("p.config.OrchidMetricsConfig"));
			String metricsVal = c.getComponent("logMetrics", "value");
			return StringUtil.toBool(metricsVal, false);
		} catch (CMException e) {
			return false;
		}
    }
    
    /**
     * The GUI statistics bean is registered at DetailLevel.INFO, while the inbox and metrics beans
     * use DetailLevel.FINE.
     */
    private void registerGuiStatisticsMbean(Application application, ServletContext servletContext) {
        GuiStatisticsBean guiStatisticsBean =  
            new GuiStatisticsBeanProvider().getGuiStatisticsBean(servletContext);

        StandardManagedBeanName guiStatisticsBeanName = 
            new StandardManagedBeanName(application, "admingui", 
                DetailLevel.INFO, null, "GuiStatistics");

        registerManagedBean(application, guiStatisticsBean, guiStatisticsBeanName, GuiStatistics.class);
    }
    
    /**
     * Registration never fails startup: a false result or any exception is only logged as a
     * warning with the bean name.
     */
    private void registerManagedBean(Application application, 
    		Object bean, 
    		StandardManagedBeanName beanName, 
    		Class<?> beanClass) {
		try {
			boolean success =
			    application.getManagedBeanRegistry().registerManagedBean(beanName, bean, beanClass);
			if (!success) {
				LOG.log(Level.WARNING, UNABLE_TO_REGISTER_M_BEAN + beanName);
			}
		} catch (Exception e) {
			LOG.log(Level.WARNING, UNABLE_TO_REGISTER_M_BEAN + beanName, e);
		}
	}
}
