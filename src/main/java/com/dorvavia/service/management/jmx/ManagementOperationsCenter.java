/*
 * Runs a management hub that connects to remote MBean servers listed as name=url properties and
 * places them under one top-level container in a local MBean server. main takes the first local
 * MBeanServer and reads the properties from a file or from the argument text. It turns each entry
 * into a Config with createConfig and passes it to registerServer, which wraps it in an
 * MBeanServerDelegate inside a StdModuleContainer added to topContainer. start then initialises
 * topContainer against the local server and hands it to the reconnector, and stop undoes this. A
 * MainRunner thread keeps the process running until its shutdown hook stops the center and the
 * runner.
 */
package com.dorvavia.service.management.jmx;

import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.management.jmx.JMXManagedBeanRegistry;
import com.dorvavia.service.management.api.ContainerServices;
import com.dorvavia.service.management.api.ModuleContainer;
import com.dorvavia.service.management.standard.ModuleContainerReconnector;
import com.dorvavia.service.management.standard.StdContainerServices;
import com.dorvavia.service.management.standard.StdModuleContainer;
import com.dorvavia.service.management.standard.StdModuleContainerContainer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ManagementOperationsCenter {
    private static String CLASS = ManagementOperationsCenter.class.getName();
    private static Logger LOG = Logger.getLogger(CLASS);

    /**
     * 2 * 60 * 1000 = 120000, the period the constructor hands to the reconnector.
     */
    public static final int DEFAULT_RECONNECT_PERIOD = 2 * 60 * 1000;

    /**
     * Passed to start: true skips the serving check, so startup continues even when the container
     * is not serving.
     */
    public static final boolean FAILOVER_MODE = true;

    public static final boolean NO_FAILOVER_MODE = false;

    /**
     * Name under which topContainer is initialised in start; the static block fills in its
     * application and module keys.
     */
    public static final StandardManagedBeanName MOC_NAME = new StandardManagedBeanName();
    static {
        MOC_NAME.set("application",
                "ManagementOperationsCenter");
        MOC_NAME.set("module",
                "MBeanServers");
    }

    /**
     * Local server; start registers the container's beans here through a JMXManagedBeanRegistry,
     * and registerMBean and unregisterMBean act on it directly.
     */
    protected MBeanServer centerServer;

    /**
     * Configs already registered; registerServer checks and adds under a lock on this set, so
     * duplicate detection depends on Config's equals.
     */
    protected Set servers = new HashSet();

    protected StdModuleContainerContainer topContainer;

    protected ModuleContainerReconnector reconnector;

    /**
     * @param centerServer - where to register this bean
     */
    public ManagementOperationsCenter(MBeanServer centerServer) {
        this.centerServer = centerServer;

        // Created here but initialised only in start, once the registry for centerServer exists.
        topContainer = new StdModuleContainerContainer(
                "ManagementOperationsCenter", DetailLevel.TOP_LEVEL_STATUS);

        reconnector = new ModuleContainerReconnector(
                DEFAULT_RECONNECT_PERIOD);

    }

    public void start(boolean failover) throws Exception {
        ContainerServices contServ = new StdContainerServices(
                new JMXManagedBeanRegistry(centerServer));

        topContainer.initContainer(MOC_NAME, contServ);

        // Without failover, a container that is not serving after init aborts start with its
        // status code, and the reconnector is never started; with failover the reconnector starts
        // whatever the status.
        if (!failover) {
            if (!topContainer.isServing()) {

                throw new JMException(
                        "Could not startup ManagementOperationsCenter, status is "
                                + topContainer.getStatusCode());
            }
        }

        reconnector.start(topContainer);
    }

    public void stop() throws Exception {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) {
            LOG.entering(CLASS, "stop", servers);
        }

        // Steps run in the reverse of start; an exception from any step skips the later ones and
        // propagates after the trace exit is logged.
        try {
            reconnector.stop();
            topContainer.stopServing();
            topContainer.disconnect();
            topContainer.destroyContainer();
        } finally {
            if (trace) {
                LOG.exiting(CLASS, "stop");
            }
        }
    }

    /**
     * Registers straight into centerServer, outside topContainer; server exceptions propagate
     * unchanged.
     */
    public void registerMBean(Object mbean, ObjectName name) throws JMException {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) {
            LOG.entering(CLASS, "registerBean", new Object[] { mbean, name });
        }
        try {
            centerServer.registerMBean(mbean, name);
        } finally {
            if (trace) {
                LOG.exiting(CLASS, "registerBeans");
            }
        }
    }

    public void unregisterMBean(ObjectName mbean) throws JMException {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) {
            LOG.entering(CLASS, "unregisterBean", mbean);
        }
        try {
            centerServer.unregisterMBean(mbean);
        } finally {
            if (trace) {
                LOG.exiting(CLASS, "unregisterBeans");
            }
        }
    }

    public void registerServer(MBeanServerDelegate.Config serverConfig) throws JMException,
            IOException {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) {
            LOG.entering(CLASS, "registerServer", new Object[] { serverConfig });
        }
        try {
            // Holding the lock on servers makes the contains check and the add one step for
            // concurrent callers.
            synchronized (servers) {
                if (!servers.contains(serverConfig)) {
                    try {
                        String serverName = serverConfig.getName();
                        LOG.info("Registering server " + serverName);

                        MBeanServerDelegate delegate = new MBeanServerDelegate(
                                this, serverConfig);

                        ModuleContainer moduleContainer = new StdModuleContainer(
                                serverName, delegate);

                        // The config is recorded only after the delegate and module container were
                        // built without error.
                        servers.add(serverConfig);
                        topContainer.addModuleContainer(moduleContainer);
                    } catch (Exception e) {
                        // Any failure while building or adding the container surfaces as this
                        // JMException naming the config.
                        throw new JMException("Could not register server "
                                + serverConfig);
                    }

                } else {
                    LOG.info("Server " + serverConfig + " already registered "
                            + ", skipping");
                }
            }
        } finally {
            if (trace) {
                LOG.exiting(CLASS, "registerServer");
            }
        }
    }

    /**
     * Background thread that sleeps in one-second steps until stop is set, so the JVM keeps
     * running after main returns.
     */
    static class MainRunner {
        /**
         * Volatile because stopRunner writes it from the shutdown-hook thread while the runner
         * thread reads it.
         */
        private volatile boolean stop = false;

        private Thread runner;

        public void start() {
            runner = new Thread(new Runnable() {
                public void run() {
                    while (!stop) {
                        try {
                            // An interrupt from stopRunner ends the sleep early, and the loop then
                            // sees stop and exits.
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            });
            runner.start();
        }

        public void stopRunner() {
            stop = true;

            // Null when start was never called.
            if (runner != null) {
                runner.interrupt();
            }
        }

        protected void addShutdownHook(final ManagementOperationsCenter moc) {
            // Stops the center before the runner; a failing moc.stop is printed and the runner is
            // still stopped.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    System.out.println("Shutting down");
                    try {
                        try {
                            moc.stop();
                        } catch (Exception e) {
                            System.err
                                    .println("ERROR Could not stop  moc: " + e);
                        }

                        stopRunner();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        System.err.println("ERROR  Could not stop: " + e);
                    }
                    System.out.println("Shutdown complete");
                }
            });
            LOG.info("Shutdown hook added");
        }
    }

    /**
     * Splits optional credentials at the first '@': "user:passwd@host:1099" gives at = 11, cred =
     * {"user", "passwd"} and jmxUrl "host:1099"; with no '@', cred stays null and the whole string
     * is the URL.
     */
    public static MBeanServerDelegate.Config createConfig(String name, String c)
            throws MalformedObjectNameException, MalformedURLException {
        String[] cred = null;
        String jmxUrl = c;
        int at = c.indexOf("@");
        if (at > -1) {
            // username and password included in the url, like
            // user:passwd@host:1099
            String up = c.substring(0, at);
            cred = up.split(":");
            jmxUrl = c.substring(at + 1, c.length());
        }
        return createConfig(name, jmxUrl, cred);
    }

    public static MBeanServerDelegate.Config createConfig(String name, String jmxUrl, String[] cred)
            throws MalformedObjectNameException, MalformedURLException {
        // Matches only MBeans whose domain starts with com.dorvavia.
        ObjectName filter = new ObjectName("com.dorvavia*:*");
        return new MBeanServerDelegate.Config(jmxUrl, name, filter, cred);
    }

    public static void main(String[] args) {
        try {
            if (args.length < 1) {
                System.out
                        .println("ManagementOperationsCenter [jmxUrl|-f propertyfile]");
                System.exit(0);
            }

            // Set only when absent, so a value given on the command line is kept.
            if (System.getProperty("java.naming.factory.url.pkgs") == null) {
                System.setProperty("java.naming.factory.url.pkgs",
                        "org.jnp.interfaces");
            }

            // Searches the MBean servers created through MBeanServerFactory in this JVM and uses
            // the first one.
            List servers = MBeanServerFactory.findMBeanServer(null);
            MBeanServer mbeanServer = null;
            if (servers.size() > 0) {
                mbeanServer = (MBeanServer) servers.get(0);
            } else {
                throw new Exception("No MBeanServer found");
            }

            ManagementOperationsCenter moc = new ManagementOperationsCenter(
                    mbeanServer);

            InputStream is = null;
            // "-f path" loads a properties file from args[1]; otherwise args[0] itself is parsed
            // as properties text, so "srv=host:1099" yields one server named srv.
            if (args[0].startsWith("-f")) {
                is = new FileInputStream(args[1]);
            } else {
                is = new ByteArrayInputStream(args[0].getBytes("ISO-8859-1"));
            }

            Properties props = new Properties();
            props.load(new BufferedInputStream(is));
            Iterator mbeanServers = props.entrySet().iterator();

            while (mbeanServers.hasNext()) {
                Map.Entry e = (Map.Entry) mbeanServers.next();
                MBeanServerDelegate.Config conf = createConfig((String) e.getKey(),
                        (String) e.getValue());

                moc.registerServer(conf);
            }

            // Failover mode lets the center start even when the container is not serving at
            // startup.
            moc.start(FAILOVER_MODE);
            MainRunner runner = new MainRunner();
            runner.start();
            runner.addShutdownHook(moc);
        } catch (Exception e) {
            // Any failure, including a missing file argument, is printed and the process exits
            // with status 0.
            e.printStackTrace();
            System.exit(0);
        }
    }

}
