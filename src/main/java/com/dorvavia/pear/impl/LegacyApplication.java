/*
 * Wraps an already-built Application so it can be used where a DorvaviaApplication is expected,
 * exposing its client objects as named modules. The constructor registers the application itself,
 * then walks its components and registers objects taken from each recognised client type under
 * fixed names. Some objects are registered under more than one name, and components of types not
 * listed are skipped. After construction the wrapper is static: start and stop do nothing,
 * isRunning always reports true, and the config, container, event, object-creation and MBean
 * operations throw instead of answering.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.EjbCmClient;
import com.dorvavia.cm.event.EventDispatcher;
import com.dorvavia.cm.search.index.RmiSearchClient;
import com.dorvavia.mail.NewsLetterClient;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.DorvaviaApplication;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.poll.client.PollClient;
import com.dorvavia.service.management.api.ModuleContainer;
import com.dorvavia.statistics.message.logging.LogMsgSender;
import com.dorvavia.statistics.message.logging.ServerUdpSocket;
import com.dorvavia.statistics.message.logging.UDPLogMsgClient;
import com.dorvavia.statistics.message.logging.UDPLogMsgSenderBase;
import com.dorvavia.statistics.presentation.RmiStatisticsGuiClient;
import com.dorvavia.statistics.thinclient.ThinManagerClient;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A facade around the "old Client API", exposing the components of an
 * application as modules.
 */
public class LegacyApplication extends DorvaviaApplication {
    protected static final String CLASS = LegacyApplication.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);
    Application _application;

    public LegacyApplication(Application application) throws ServiceNotAvailableException,
                    UnknownHostException {
        _application = application;

        // Registered under the Application interface's class name, so a lookup by that name
        // returns the wrapped application itself.
        addModule(Application.class.getName(), application);

        // This is an if/else-if chain, so a component matching several of the listed types is
        // registered only under the first matching branch; for example, one that is both a
        // CmClient and a PollClient yields only the CM modules.
        ApplicationComponent[] components = application.getApplicationComponents();

        for (int i = 0; i < components.length; i++) {
            ApplicationComponent component = components[i];

            if (component instanceof CmClient) {
                CmClient cmClient = (CmClient) component;

                addModule("PolicyCMServer", cmClient.getPolicyCMServer());
                // The same server object is registered under two names, so lookups by either
                // "ClientCMServer" or "CMServer" get one shared instance; the content repository
                // is likewise shared by the next two names.
                addModule("ClientCMServer", cmClient.getCMServer());
                addModule("CMServer", cmClient.getCMServer());
                addModule("CachingCMServer", cmClient.getContentRepository());
                addModule("TimingContentRepository",
                                cmClient.getContentRepository());
                addModule("UserServer", cmClient.getUserServer());
                addModule("RealCmClient", cmClient);

                // Only the EJB variant exposes an uncached repository, so "EJBContentRepository"
                // is absent for other CmClient types.
                if (cmClient instanceof EjbCmClient) {
                    addModule("EJBContentRepository",
                                    ((EjbCmClient) cmClient)
                                                    .getUncachedContentRepository());
                }
            } else if (component instanceof PollClient) {
                PollClient client = (PollClient) component;

                addModule("PollThinManager", client.getThinManager());
            } else if (component instanceof RmiStatisticsGuiClient) {
                RmiStatisticsGuiClient client = (RmiStatisticsGuiClient) component;

                addModule("StatisticsManagerServer", client.getManager());
            } else if (component instanceof UDPLogMsgClient) {
                UDPLogMsgClient client = (UDPLogMsgClient) component;

                // A new sender is created from the client's server socket port and host and
                // registered as "LogMsgListener"; the client object itself is not registered.
                ServerUdpSocket serverSocket = client.getServerUdpSocket();

                LogMsgSender sender = UDPLogMsgSenderBase.createUDPSender(
                                serverSocket.getPort(), serverSocket.getHost());

                addModule("LogMsgListener", sender);
            } else if (component instanceof ThinManagerClient) {
                ThinManagerClient client = (ThinManagerClient) component;

                addModule("ContentStatisticsThinManager", client.getThinManager());
            } else if (component instanceof RmiSearchClient) {
                RmiSearchClient client = (RmiSearchClient) component;

                addModule("RmiSearchClient", client);
            } else if (component instanceof NewsLetterClient) {
                NewsLetterClient client = (NewsLetterClient) component;

                addModule("NewsLetterServer", client.getNewsLetterServer());
            }
        }
    }

    /**
     * There is nothing to start or stop here, and isRunning stays true whether or not these are
     * called.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    public Application getApplication() {
        return _application;
    }

    @Override
    public ModuleContainer getTopModuleContainer() {
        // The container and event-dispatcher getters throw ConfigReadException, while the
        // getConfig, createObject and lookupMBeanServer methods throw
        // UnsupportedOperationException, so callers have to expect both exception types.
        throw new ConfigReadException(
                "getTopModuleContainer() is not supported in legacy application");
    }

    @Override
    public ModuleContainer getCMModuleContainer() {
        throw new ConfigReadException(
                "getCMModuleContainer() is not supported in legacy application");
    }

    @Override
    public EventDispatcher getEventDispatcher() {
        throw new ConfigReadException(
                "getEventDispatcher() is not supported in legacy application");
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public void processObjects(Map contentIdMap) {
        // does nothing for legacy application
    }

    @Override
    public String getName() {
        return _application.getName();
    }

    @Override
    public ConfigRead getConfig() {
        throw new UnsupportedOperationException("getConfig() is not supported "
                + "in legacy application");
    }

    @Override
    public ConfigRead getConfig(String name) {
        throw new UnsupportedOperationException("getConfig(String) is not "
                + "supported in legacy application");
    }

    @Override
    public File getInstallRoot() {
        // A legacy application has no config of its own, since getConfig throws, so the install
        // root comes from the factory's default.
        return getFactory().defaultInstallRoot();
    }

    @Override
    public ConfigRead getConfig(ContentId objId) {
        throw new UnsupportedOperationException("getConfig(ContentId) not"
                + " supported by legacy application");
    }

    @Override
    public Object createObject(Object objId) {
        throw new UnsupportedOperationException("createObject(Object) not "
                + "supported by legacy application");
    }

    /**
     * These three report false, which matches lookupMBeanServer throwing.
     */
    @Override
    public boolean hasRMIRegistry() {
        return false;
    }

    @Override
    public DorvaviaMBeanServerPlain lookupMBeanServer() {
        throw new UnsupportedOperationException("lookupMBeanServer() not "
                + "supported by legacy application");
    }

    @Override
    public boolean hasMBeanServer() {
        return false;
    }

    @Override
    public boolean hasMBeanServerPlain() {
        return false;
    }

    @Override
    public String toString() {
        // The name comes from the wrapped application through getName, for example "[Legacy
        // application: name=web]".
        return "[Legacy application: name=" + getName() + "]";
    }

    @Override
    public void setFactory(ApplicationFactory factory) {
        super.setFactory(factory);
    }
}
