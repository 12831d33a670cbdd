/*
 * The constructor only builds the configuration: it adds the server component to the application,
 * points its environment at the data directory, lists the analyzers and computers, and takes the
 * RMI settings from the connection properties or the defaults. start must follow. It initializes
 * the application, creates an RMI registry on the provider URL's port and binds the manager's
 * remote support and the view configuration server in it. stop undoes these steps in reverse and
 * then destroys the application; main runs stop from a shutdown hook.
 */
package com.dorvavia.statistics.application;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.search.index.RmiEnvironment;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.config.impl.ConfigReadMap;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.presentation.servlet.ServletViewConfiguration;
import com.dorvavia.statistics.presentation.servlet.ServletViews;
import com.dorvavia.statistics.server.ViewConfigurationServer;
import com.dorvavia.statistics.server.impl.ManagerGeneric;
import com.dorvavia.statistics.server.impl.ManagerRemoteSupportImpl;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Starts the statistics server: the StatisticsServerComponent with the analyzers of DEFAULT_ANALYZERS
 * (and computers of DEFAULT_COMPUTERS) in a StandardApplication, and its manager
 * (cpssi.ManagerRemoteSupport) and report views (viewConfigurationProvider) bound in an RMI registry on
 * the port of statistics.rmiEnvironment (the report web application's setting, default 1099).
 * Usage: StatisticsServerMain DATA_DIRECTORY [CONNECTION_PROPERTIES_URL]
 */
public class StatisticsServerMain {
    private static final Logger LOG = LogUtil.getLog();

    /** The analyzer definitions ("name.properties" beside this class) that the server runs. */
    public static final String[] DEFAULT_ANALYZERS =
        { "echo", "article", "pageviews", "visitors", "visits", "tail", "trail", "timing", "pollanalyzer",
          "departmentanalyzer" };

    /** The computer definitions (also "name.properties" beside this class). */
    public static final String[] DEFAULT_COMPUTERS = { "pagepath" };

    private final StandardApplication _application = new StandardApplication("statistics");
    private final StatisticsServerComponent _server = new StatisticsServerComponent();
    private final RmiEnvironment _rmiEnvironment;
    /**
     * These are set only by start, and stop checks each one for null, so stop can also run after a
     * start that failed partway.
     */
    private Registry _registry;
    private ManagerRemoteSupportImpl _remoteSupport;
    private ViewConfigurationServer _viewServer;

    /**
     * @param connectionProperties the statistics settings (serverUdpSocket, serverUrl, rmiEnvironment); may be null.
     */
    public StatisticsServerMain(File dataDirectory, ConnectionProperties connectionProperties) throws Exception {
        _application.addApplicationComponent(_server);

        // The environment is fetched, changed and set back, so the data directory reaches the
        // component through setEnvironment; making the path absolute fixes a relative argument
        // against the current working directory.
        Environment environment = _server.getEnvironment();
        environment.setDataDirectory(dataDirectory.getAbsoluteFile());
        _server.setEnvironment(environment);

        Analyzers analyzers = new Analyzers();
        analyzers.addAll(Arrays.asList(DEFAULT_ANALYZERS));
        _server.setAnalyzers(analyzers);
        Computers computers = new Computers();
        computers.addAll(Arrays.asList(DEFAULT_COMPUTERS));
        _server.setComputers(computers);

        RmiEnvironment rmi = null;
        if (connectionProperties != null) {
            // The connection properties are read into the application, and the rmiEnvironment bean
            // is looked up under the component's module name; if either the properties or the bean
            // is absent, a default RmiEnvironment is used.
            _application.readConnectionProperties(connectionProperties);
            rmi = connectionProperties.getBean(StatisticsServerComponent.DEFAULT_MODULE_NAME, "rmiEnvironment",
                    RmiEnvironment.class);
        }
        _rmiEnvironment = rmi == null ? new RmiEnvironment() : rmi;
    }

    public void start() throws Exception {
        // init runs before any registry work, so if init throws, nothing is bound.
        _application.init();

        // Only the port of the provider URL is used, and URI.getPort gives -1 when the URL has
        // none; the registry is created in this JVM.
        int port = new URI(_rmiEnvironment.getProviderUrl()).getPort();
        _registry = LocateRegistry.createRegistry(port);
        // getManager must return a ManagerGeneric, or this cast throws after the registry already
        // exists.
        _remoteSupport = new ManagerRemoteSupportImpl((ManagerGeneric) getManager(), port);
        _registry.rebind(ManagerRemoteSupportImpl.REMOTE_NAME, _remoteSupport);
        // rebind replaces any earlier binding under the same name in this registry.
        _viewServer = new ViewConfigurationServer(null, new Object[] { readServletViews() });
        _registry.rebind(ViewConfigurationServer.REMOTE_NAME, _viewServer);

        LOG.info("Statistics server started: " + _server.getEnvironment() + ", " + _rmiEnvironment);
    }

    /** The views of views.properties (beside this class): categories, views, one group per view. */
    static ServletViews readServletViews() throws Exception {
        Properties properties = new Properties();
        // If views.properties is not found, getResourceAsStream returns null and reading the views
        // fails, so start fails as well.
        InputStream in = StatisticsServerMain.class.getResourceAsStream("views.properties");
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        // "views" lists the view names, and each name selects the sub-configuration of one
        // ServletViewConfiguration, kept in list order.
        ConfigReadMap config = new ConfigReadMap(new HashMap<Object, Object>(properties));
        List<Object> views = new ArrayList<Object>();
        for (Object name : config.getList("views")) {
            views.add(new ServletViewConfiguration(config.getSubConfig((String) name)));
        }
        return new ServletViews(config, views.toArray());
    }

    public Manager getManager() {
        return _server._impl.getStatisticsManager();
    }

    public void stop() throws Exception {
        // These steps run in the reverse order of start, and each null check skips a part that
        // start never reached.
        if (_remoteSupport != null) {
            _remoteSupport.close();
        }
        if (_viewServer != null) {
            UnicastRemoteObject.unexportObject(_viewServer, true);
        }
        if (_registry != null) {
            UnicastRemoteObject.unexportObject(_registry, true);
        }
        _application.destroy();
    }

    public static void main(String[] args) throws Exception {
        // Without a data directory argument, main prints the usage and exits with status 1; a
        // second argument is read as the URL of the connection properties.
        if (args.length < 1) {
            System.err.println("usage: StatisticsServerMain DATA_DIRECTORY [CONNECTION_PROPERTIES_URL]");
            System.exit(1);
        }
        ConnectionProperties connectionProperties =
            args.length > 1 ? new ConnectionProperties(new URL(args[1])) : null;

        final StatisticsServerMain main = new StatisticsServerMain(new File(args[0]), connectionProperties);
        main.start();
        // The hook is added only after start returns, so a failed start registers no hook; at JVM
        // exit the hook calls stop and prints any exception instead of rethrowing it.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    main.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
