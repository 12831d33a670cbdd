/*
 * Runs the statistics server as an application component. Settings live in five configuration
 * objects that can only be replaced while the component is new. doInit builds the message store,
 * message server, UDP listener, manager and thin-client socket from those settings, then loads
 * analyzers and computers from per-name properties files. The serving hooks start and stop those
 * services. The UDP listener feeds the message server, which is built on the file store and shared
 * by the manager and the thin-client socket. doStartServing needs doInit to have run first,
 * because the service fields stay null until then and again after doDestroy.
 */
package com.dorvavia.statistics.application;

import com.dorvavia.application.ApplicationComponentImpl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.common.lang.ClassUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.GenericConfiguration;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.client.StatisticsServerUrl;
import com.dorvavia.statistics.message.impl.LogMsgFileStore;
import com.dorvavia.statistics.message.impl.MessageServerImpl;
import com.dorvavia.statistics.message.impl.UDPLogMsgListener;
import com.dorvavia.statistics.message.logging.LogMsgComputer;
import com.dorvavia.statistics.server.impl.ManagerImpl;
import com.dorvavia.statistics.server.impl.PropertiesAnalyzerConfiguration;
import com.dorvavia.statistics.server.impl.ThinClientServerSocket;
import com.dorvavia.statistics.thinclient.ServerUrl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Logger;

public class StatisticsServerComponentImpl extends ApplicationComponentImpl {
    private final static Logger LOG = LogUtil.getLog();

    /**
     * These defaults let each getter return a usable object even if no setter ran. Each setter
     * stores a new object built from its argument, and each getter returns a new one built from
     * the field.
     */
    private Environment _environment = new Environment();
    private LocaleSettings _localeSettings = new LocaleSettings();
    private MessageStoreSettings _messageStoreSettings = new MessageStoreSettings();
    private Analyzers _analyzers = new Analyzers();
    private Computers _computers = new Computers();

    /**
     * The service fields are built in doInit, started and stopped by the serving hooks, and nulled
     * by doDestroy.
     */
    private LogMsgFileStore _logMessageFileStore;
    private MessageServerImpl _messageServer;
    private ManagerImpl _manager;
    private UDPLogMsgListener _udpLogMessageListener;
    private ThinClientServerSocket _thinServer;

    public StatisticsServerComponentImpl(String moduleName, String componentName) {
        super(moduleName, componentName, "Can not be controlled using the service control as of now.");
    }

    /**
     * Rejects null first, then lets ensureStateNew refuse the change inside the state-change
     * mutex, so the check and the replacement happen as one step. The other four setters follow
     * the same pattern.
     */
    public void setEnvironment(Environment environment) throws IllegalApplicationStateException,
            IllegalArgumentException {
        ConfigUtil.checkNotNullParam(environment, "environment");

        synchronized (getStateChangeMutex()) {
            ensureStateNew("environment");

            _environment = new Environment(environment);

            LOG.config("environment = '" + _environment + "'");
        }
    }

    public void setMessageStoreSettings(MessageStoreSettings messageStoreSettings)
            throws IllegalApplicationStateException, IllegalArgumentException {
        ConfigUtil.checkNotNullParam(messageStoreSettings, "messageStoreSettings");

        synchronized (getStateChangeMutex()) {
            ensureStateNew("messageStoreSettings");

            _messageStoreSettings = new MessageStoreSettings(messageStoreSettings);

            LOG.config("messageStoreSettings = '" + _messageStoreSettings + "'");
        }
    }

    public void setLocaleSettings(LocaleSettings localeSettings) throws IllegalApplicationStateException,
            IllegalArgumentException {
        ConfigUtil.checkNotNullParam(localeSettings, "localeSettings");

        synchronized (getStateChangeMutex()) {
            ensureStateNew("localeSettings");

            _localeSettings = new LocaleSettings(localeSettings);

            LOG.config("localeSettings = '" + _localeSettings + "'");
        }
    }

    public void setAnalyzers(Analyzers analyzers) throws IllegalApplicationStateException, IllegalArgumentException {
        ConfigUtil.checkNotNullParam(analyzers, "analyzers");

        synchronized (getStateChangeMutex()) {
            ensureStateNew("analyzers");

            _analyzers = new Analyzers(analyzers);

            LOG.config("analyzers = '" + _analyzers + "'");
        }
    }

    public void setComputers(Computers computers) throws IllegalApplicationStateException, IllegalArgumentException {
        ConfigUtil.checkNotNullParam(computers, "computers");

        synchronized (getStateChangeMutex()) {
            ensureStateNew("computers");

            _computers = new Computers(computers);

            LOG.config("computers = '" + _computers + "'");
        }
    }

    public Environment getEnvironment() {
        return new Environment(_environment);
    }

    public LocaleSettings getLocaleSettings() {
        return new LocaleSettings(_localeSettings);
    }

    public MessageStoreSettings getMessageStoreSettings() {
        return new MessageStoreSettings(_messageStoreSettings);
    }

    public Analyzers getAnalyzers() {
        return new Analyzers(_analyzers);
    }

    public Computers getComputers() {
        return new Computers(_computers);
    }

    /**
     * Null until doInit has run and again after doDestroy; the live manager instance is returned.
     */
    public Manager getStatisticsManager() {
        return _manager;
    }

    @Override
    public void doInit() throws InitFailedException {
        try {
            // A null absolute data directory aborts init before any service object is built.
            File dataDir = _environment.getDataDirectoryAbsolute();
            if (dataDir == null) {
                throw new InitFailedException("Statistics data directory is missing, unable to initialize server."
                        + _environment);
            }

            // One calendar feeds both the store's rotation resolution and the manager.
            Calendar calendar = _localeSettings.getLocaleConfig().getCalendar();

            _logMessageFileStore = new LogMsgFileStore(dataDir, _messageStoreSettings.getRotationResolution(calendar),
                    _messageStoreSettings.getRemovalLimit(), _messageStoreSettings.getMaxQueueSize(), true);
            _messageServer = new MessageServerImpl(_logMessageFileStore);
            _udpLogMessageListener = new UDPLogMsgListener(_environment.getUdpPort());
            // The listener hands what it receives to the message server, which was built on the
            // file store above.
            _udpLogMessageListener.setConsumer(_messageServer);
            _manager = new ManagerImpl(_messageServer, calendar, dataDir.getAbsolutePath());

            // The socket gets both the manager and the message server, so those two must exist
            // first.
            _thinServer = new ThinClientServerSocket(_environment.getStatisticsServerHost(), _environment.getTcpPort(),
                    _manager, _messageServer);

            // Analyzers are created and registered in list order. A failure throws
            // InitFailedException out of instantiateArtifactFromPropertyFile and ends init with
            // the earlier ones already registered.
            for (String analyzerName : _analyzers) {
                Analyzer analyzer = (Analyzer) instantiateArtifactFromPropertyFile(analyzerName);

                _manager.register(analyzer);
            }

            LOG.config("Successfully initialized and registered analyzers " + _analyzers);

            // Computers are handled the same way, but only after every analyzer.
            for (String computerName : _computers) {
                LogMsgComputer computer = (LogMsgComputer) instantiateArtifactFromPropertyFile(computerName);

                _manager.registerComputer(computer);
            }

            LOG.config("Successfully initialized and registered computers " + _computers);

            // MBeans are registered last, because the monitor beans hold references to the
            // services and lists built above.
            registerMBeans();

        } catch (IOException e) {
            throw new InitFailedException("Unable to initialize statistics server", e);
        }
    }

    /**
     * Exposes three monitor beans, all in the StatisticsServer group under distinct names, plus
     * the environment, locale and message-store settings as config beans. Analyzers and computers
     * appear only as name lists in the first monitor bean.
     */
    private void registerMBeans() {
        StatisticsServerMonitorMBean statisticsServerMonitorBean = new StatisticsServerMonitorBean(_analyzers,
                _computers, _udpLogMessageListener, _thinServer);

        addManagedBean(new StandardDescriptiveManagedBean(StatisticsServerMonitorMBean.class,
                statisticsServerMonitorBean, DetailLevel.INFO, "StatisticsServer", "StatisticsServer"));

        StatisticsServerManagerMonitorMBean statisticsServerManagerMonitorBean = new StatisticsServerManagerMonitorBean(
                _manager);

        addManagedBean(new StandardDescriptiveManagedBean(StatisticsServerManagerMonitorMBean.class,
                statisticsServerManagerMonitorBean, DetailLevel.INFO, "StatisticsServer", "StatisticsServerManager"));

        StatisticsServerMessageStoreMonitorMBean statisticsServerMessageStoreMonitorBean = new StatisticsServerMessageStoreMonitorBean(
                _logMessageFileStore);

        addManagedBean(new StandardDescriptiveManagedBean(StatisticsServerMessageStoreMonitorMBean.class,
                statisticsServerMessageStoreMonitorBean, DetailLevel.INFO, "StatisticsServer",
                "StatisticsServerMessageStore"));

        addManagedConfigBeans(new Object[] { _environment, _localeSettings, _messageStoreSettings });
    }

    /**
     * Loads the class named by the className property without initializing it, then creates an
     * instance through its no-argument constructor. It then calls configure with a
     * PropertiesAnalyzerConfiguration over the same properties. The parameter type is
     * AnalyzerConfiguration for Analyzer instances and GenericConfiguration for anything else. Any
     * exception, such as a missing resource, class or configure method, becomes an
     * InitFailedException naming the artifact.
     */
    private Object instantiateArtifactFromPropertyFile(String artifactName) {
        try {
            Properties properties = readPropertiesConfigurationForArtifact(artifactName);

            String className = (String) properties.get("className");

            Class<?> clazz = Class.forName(className, false, getClass().getClassLoader());

            Object instance = clazz.newInstance();

            Method configurator = null;

            if (instance instanceof Analyzer) {
                configurator = clazz.getMethod("configure", AnalyzerConfiguration.class);
            } else {
                configurator = clazz.getMethod("configure", GenericConfiguration.class);
            }

            configurator.invoke(instance, new PropertiesAnalyzerConfiguration(properties));

            return instance;
        } catch (Exception e) {
            throw new InitFailedException("Unable to initialize Analyzer/Computer " + artifactName, e);
        }
    }

    /**
     * For an artifact named foo, the resource looked up is foo.properties, found through ClassUtil
     * relative to this class. A missing resource or a missing className key raises
     * RuntimeException, which the caller wraps.
     */
    private Properties readPropertiesConfigurationForArtifact(String artifactName) throws IOException {
        // Read the properties file
        String propertiesFileName = artifactName + ".properties";

        InputStream propertiesInputStream = ClassUtil.getResourceAsStream(this.getClass(), propertiesFileName);
        if (propertiesInputStream == null) {
            throw new RuntimeException(String.format("No configuration found for artifact '%s'", artifactName));
        }

        Properties properties = new Properties();
        properties.load(propertiesInputStream);

        // We make a sanity check of the properties file by verifying that we get a className.
        String className = (String) properties.get("className");
        if (className == null) {
            throw new RuntimeException(String.format("Property 'className' missing for artifact '%s'", artifactName));
        }

        return properties;
    }

    /**
     * Looks up the UDP socket and server URL beans in the statistics group. If at least one
     * exists, both go into an environment from getEnvironment, which is stored through
     * setEnvironment, so the new-state rule applies. A bean that was not found is passed to its
     * setter as null.
     */
    public void readConnectionProperties(ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException, ConnectionPropertiesConfigurationException {

        ConfigUtil.checkNotNullParam(connectionProperties, "connectionProperties");

        LegacyServerUdpSocket udp = connectionProperties.getBean("statistics",
                "serverUdpSocket", LegacyServerUdpSocket.class);

        ServerUrl tcp = connectionProperties.getBean("statistics", "serverUrl", StatisticsServerUrl.class);

        if (udp != null || tcp != null) {

            Environment env = getEnvironment();
            env.setUdp(udp);
            env.setTcp(tcp);

            setEnvironment(env);
        }

    }

    /**
     * Only drops references; stopping the services is left to doStopServing.
     */
    @Override
    protected void doDestroy() {
        _logMessageFileStore = null;
        _messageServer = null;
        _manager = null;
        _udpLogMessageListener = null;
        _thinServer = null;
    }

    @Override
    protected void doConnect() {
        setConnected();
    }

    @Override
    protected void doDisconnect() {
    }

    /**
     * Starts the store first and the two network inputs last, so the listener and socket begin
     * taking input only once the parts they hand data to are running. An IOException from any
     * start is rethrown unchecked before setServing is reached.
     */
    @Override
    protected void doStartServing() {
        try {
            _logMessageFileStore.start();
            _messageServer.start();
            _manager.start();
            _udpLogMessageListener.start();
            _thinServer.start();

            setServing();
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to start statistics server.", ioe);
        }
    }

    @Override
    protected void doStopServing() {
        // Stops in reverse start order, so the inputs close before the services behind them.
        _thinServer.stop();
        _udpLogMessageListener.stop();
        _manager.stop();
        _messageServer.stop();
        _logMessageFileStore.stop();
    }

    /**
     * Returning true makes serving depend on a connect step, which doConnect satisfies by only
     * calling setConnected.
     */
    @Override
    protected boolean needConnectToServe() {
        return true;
    }
}
