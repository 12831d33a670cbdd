/*
 * Mirrors MBeans of a remote JMX server into a local ManagementOperationsCenter. It queries the
 * remote names that match the configured filter, registers a DelegatingMBean for each under the
 * same name, and then adds one status bean per application found among them. A ModuleControl
 * drives this through the inner callbacks: connecting opens the connection and registers the
 * delegates, starting to serve registers the status beans, and stopping and disconnecting undo
 * these steps in reverse. The remote connection is opened lazily in getConnection and kept in conn
 * and serverConnector, and a failure or close notification disconnects the module control. The
 * start and stop methods run the same steps directly, without the control.
 */
package com.dorvavia.service.management.jmx;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.service.management.api.ContainedModule;
import com.dorvavia.service.management.api.ManagedBeanProvider;
import com.dorvavia.service.management.api.ModuleContainer;
import com.dorvavia.service.management.api.ModuleControl;
import com.dorvavia.service.management.api.ModuleControlMBean;
import com.dorvavia.service.management.api.ModuleControlProvider;
import com.dorvavia.service.management.api.ModuleControlStatusTransitionCallbacks;
import com.dorvavia.service.management.standard.BasicModuleControl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Connects to a remote JMX server and registers a delegating MBean in the local
 * ManagementOperationsCenter for each remote MBean matching the configured filter.
 * 
 */
public class MBeanServerDelegate implements NotificationListener, ContainedModule, ManagedBeanProvider, ModuleControlProvider {
    private static String CLASS = MBeanServerDelegate.class.getName();
    private static Logger LOG = Logger.getLogger(CLASS);

    protected ManagementOperationsCenter moc;
    protected Config config;
    protected MBeanServerConnection conn;
    protected JMXConnector serverConnector;
    /**
     * Local object names of the delegates registered so far; a name is added only after its
     * registration succeeds, so unregisterBeans removes exactly those.
     */
    protected List delegatedBeans;
    /**
     * Names under which the single statusBean instance is registered, one per application.
     */
    protected List statusBeans;
    protected StatusBean statusBean;
    protected ModuleControl moduleControl;
    protected DescriptiveManagedBean statusBeanDescr;

    /**
     * Simple config for a remote server connection name and it's identifier.
     */
    public static class Config {
        /**
         * Equality and hash code depend only on this URL, so two configs with different names,
         * filters or credentials but the same URL are equal.
         */
        protected JMXServiceURL jmxUrl;
        protected String name;
        /**
         * Passed to queryNames as the pattern; the remote beans whose names match it are the ones
         * delegated.
         */
        protected ObjectName filter;
        protected String[] cred;

        public Config(String jmxUrl, String name, ObjectName filter, String[] cred) throws MalformedURLException {
            this.jmxUrl = new JMXServiceURL(jmxUrl);
            this.name = name;
            this.filter = filter;
            this.cred = cred;
        }

        public JMXServiceURL getJmxUrl() {
            return jmxUrl;
        }

        /**
         * If no name has been given, construct one from host, port and last path segment of JMX URL.
         * A missing path segment is left empty.
         */
        public String getName() {
            if (name == null) {
                String path = jmxUrl.getURLPath();
                // Keep only the part after the last slash (if present).
                int idx = path.lastIndexOf("/");
                String n = "";
                if (idx > -1 && path.length() > idx + 1) {
                    n = path.substring(idx + 1, path.length());
                }
                name = jmxUrl.getHost() + "." +
                       jmxUrl.getPort() + "." +
                       n;
            }
            return name;
        }

        public ObjectName getFilter() {
            return filter;
        }
        
        protected String[] getCred() {
            return cred;
        }

        @Override
        public int hashCode() {
            return jmxUrl.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            boolean eq = false;
            if (o instanceof Config && o != null) {
                eq = jmxUrl.equals(((Config) o).getJmxUrl());
            }
            return eq;
        }

        /**
         * Build a simple string representation of this class. 
         */
        @Override
        public String toString() {
            // The output begins with the outer class's name, not Config's.
            StringBuffer buf = new StringBuffer(CLASS).append("(");
            buf.append("NAME:").append(getName());
            buf.append(", JMX_URL:").append(jmxUrl);
            buf.append(")");
            return buf.toString();
        }
    }

    public interface StatusBeanMBean {
        public String getServer();

        public void refresh() throws Exception;
    }

    /**
     * One instance serves every status name registered by registerStatusBeans, and getServer
     * reports the same URL under each of them.
     */
    private class StatusBean implements StatusBeanMBean {
        @Override
        public String getServer() {
            return getConfig().getJmxUrl().toString();
        }

        @Override
        public void refresh() throws Exception {
            // Rebuilds the delegate set from a fresh query, so beans added to or removed from the
            // remote server since the last registration are picked up; the status beans are left
            // as they are.
            unregisterBeans();
            registerBeans();
        }
    }

    public MBeanServerDelegate(ManagementOperationsCenter moc, Config config) throws NotCompliantMBeanException, MalformedURLException {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) LOG.entering(CLASS, "MBeanServerDelegate", new Object[] {moc, config});
        try {
            this.moc = moc;
            this.config = config;
            delegatedBeans = new ArrayList();
            statusBeans = new ArrayList();
            statusBean = new StatusBean();
            moduleControl = new BasicModuleControl(false, 0, new MyStatusTransitionCallbacks());
            // Exposes the module control through ModuleControlMBean; this descriptor is the only
            // bean getManagedBeans offers, so moduleControl has to be created before it.
            statusBeanDescr = new StandardDescriptiveManagedBean(ModuleControlMBean.class, moduleControl, DetailLevel.FINE, null, "ModuleControl"); 
        } finally {
            if (trace) LOG.exiting(CLASS, "MBeanServerDelegate");
        }
    }

    @Override
    public ModuleControl getModuleControl() {
        return moduleControl;
    }

    @Override
    public DescriptiveManagedBean[] getManagedBeans() {
        // Returns a new array on each call, holding the same descriptor that was built once in the
        // constructor.
        return new DescriptiveManagedBean[] {statusBeanDescr};
    }

    /**
     * Status transition callbacks of the module control, registering and unregistering the delegated and status beans.
     */
    class MyStatusTransitionCallbacks implements ModuleControlStatusTransitionCallbacks {
        /**
         * Serving needs the delegates, so starting to serve is refused with an
         * IllegalStateException until the control reports connected.
         */
        protected void assertConnected() throws java.lang.IllegalStateException {
            if (!moduleControl.isConnected()) {
                throw new IllegalStateException("Not connected");
            }
        }
        
        @Override
        public boolean onStartServing() throws Exception {
            // The isServing check makes a repeated start a no-op, so the status beans are not
            // registered twice.
            if (!moduleControl.isServing()) {
                assertConnected();
                registerStatusBeans();
            }
            return true;
        }

        @Override
        public boolean onStopServing() throws Exception {
            // Always allow stopping.
            if (moduleControl.isServing()) {
                unregisterStatusBeans();
            }
            return true;
        }

        @Override
        public boolean onConnect() throws Exception {
            // Not connected as long as no MBeans have been delegated; the connect is retried later.
            if (!moduleControl.isConnected()) {
                // registerBeans either registers every matching bean or, on the first failure,
                // unregisters the listed ones and throws. After a normal return, an empty list
                // therefore means the filter matched nothing remotely.
                startInternal();
                if (delegatedBeans.size() == 0) {
                    LOG.warning("No MBeans delegated, still unconnected");
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean onDisconnect() throws Exception {
            if (moduleControl.isConnected()) {
                // Unregisters the delegates and closes the remote connection; the status beans are
                // handled separately by onStopServing.
                MBeanServerDelegate.this.stopInternal();
            }
            return true;
        }
    }

    /**
     * Nothing to prepare here; all setup happens in the control's transitions.
     */
    public void initModule(ModuleContainer moduleContainer) throws Exception {
    }


    public void destroyModule(ModuleContainer moduleContainer) throws Exception {
    }

    /**
     * Simplest identifier.
     */
    public String getName() {
        // A fixed name, the same for every instance whatever its config.
        return "Delegator";
    }

    /**
     * No sub-modules; the delegated beans are tracked by object name, not as modules.
     */
    public ContainedModule[] getChildren() {
        return new ContainedModule[0];
    }


    /**
     * Follows the same order as the connect and start-serving transitions, but without the
     * control's connected and serving checks.
     */
    public void start() throws JMException, IOException {
        startInternal();
        registerStatusBeans();
    }

    public void startInternal() throws JMException, IOException {
        registerBeans();
    }

    /**
     * The status beans are removed even when stopInternal fails, since that failure is only
     * logged.
     */
    public void stop() throws JMException {
        try {
            stopInternal();
        } catch (JMException e) {
            // Don't give up quitting.
            LOG.log(Level.SEVERE, "Could not stop internal: " + e, e);
        }
        unregisterStatusBeans();
    }

    public void stopInternal() throws JMException {
        unregisterBeans();
        // Clearing both conn and serverConnector makes the next getConnection build and connect a
        // new connector.
        conn = null;
        if (serverConnector != null) {
            // The listener is removed before closing, so the CLOSED notification from this close
            // does not reach handleNotification and disconnect the control again; an already
            // missing listener is ignored.
            try {serverConnector.removeConnectionNotificationListener(this);} catch (ListenerNotFoundException e) {}
            try {
                serverConnector.close();
            } catch (IOException e) {
                // Only logged at FINE, the remote service may well be down.
                LOG.log(Level.FINE, "Could not close connection, dropping it: " + e, e);
            }
            serverConnector = null;
        }
    }

    /**
     * Register one status bean for each application found among the delegated beans.
     */
    protected void registerStatusBeans() throws MalformedObjectNameException, JMException {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) LOG.entering(CLASS, "registerStatusBeans", statusBeans);
        try {
            Iterator delegated = delegatedBeans.iterator();
            Set apps = new HashSet();
            while (delegated.hasNext()) {
                ObjectName name = (ObjectName) delegated.next();
                // Delegated names without an application key property get no status bean.
                String app = name.getKeyProperty("application");
                if (app != null && !apps.contains(app)) {
                    // Build the name from scratch rather than from the delegated bean's name.
                    StandardManagedBeanName helper = new StandardManagedBeanName();
                    helper.set("application", app);
                    helper.set("host", name.getKeyProperty("host"));
                    helper.set("name", "DelegateStatus");
                    // The name is parsed from the helper's string form, so that form has to be
                    // valid ObjectName syntax.
                    ObjectName on = new ObjectName(helper.toString());
                    moc.registerMBean(statusBean, on);
                    statusBeans.add(on);
                    // apps holds the applications already handled in this call, so each
                    // application gets one status bean.
                    apps.add(app);
                }
            }
        } finally {
            if (trace) LOG.exiting(CLASS, "registerStatusBean", statusBeans);
        }
    }

    protected void unregisterStatusBeans() throws JMException {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) LOG.entering(CLASS, "unregisterStatusBean", statusBeans);
        try {
            Iterator names = statusBeans.iterator();
            while (names.hasNext()) {
                ObjectName name = (ObjectName) names.next();
                // Each name is removed from the list only after its unregistration succeeds, so if
                // one throws, it and the rest stay listed for a later call.
                moc.unregisterMBean(name);
                names.remove();
            }
        } finally {
            if (trace) LOG.exiting(CLASS, "unregisterStatusBean", statusBeans);
        }
    }

    /**
     * Register all live MBeans using a delegating facade.
     *
     */
    protected void registerBeans() throws JMException, IOException {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) LOG.entering(CLASS, "registerBeans");
        try {
            MBeanServerConnection conn = getConnection();
            // The query runs against the remote server with no extra QueryExp, and a null filter
            // matches every remote name.
            Iterator names = conn.queryNames(config.getFilter(), null).iterator();
            while (names.hasNext()) {
                ObjectName name = (ObjectName) names.next();
                // The first failure ends the loop. Beans registered before it are unregistered
                // again, so a later attempt starts from a clean state.
                try {
                    registerBean(conn, name);
                } catch (JMException e) {
                    unregisterBeans();
                    throw e;
                }
            }
        } finally {
            if (trace) LOG.exiting(CLASS, "registerBeans");
        }
    }

    protected void registerBean(MBeanServerConnection conn, ObjectName name) throws JMException {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) LOG.entering(CLASS, "registerBean", name);
        try {
            DelegatingMBean delegator = new DelegatingMBean(conn, name);
            // The delegate is registered under the remote bean's own object name, so the local
            // names mirror the remote ones.
            moc.registerMBean(delegator, name);
            delegatedBeans.add(name);
        } catch (JMException e) {
            LOG.logp(Level.WARNING, CLASS, "registerBean", "Could not register mbean " + name, e);
            throw e;
        } finally {
            if (trace) LOG.exiting(CLASS, "registerBean");
        }
    }

    protected void unregisterBeans() throws JMException {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) LOG.entering(CLASS, "unregisterBeans");
        try {
            Iterator names = delegatedBeans.iterator();
            while (names.hasNext()) {
                ObjectName name = (ObjectName) names.next();
                moc.unregisterMBean(name);
                names.remove();
            }
        } finally {
            if (trace) LOG.exiting(CLASS, "unregisterBeans");
        }
    }

    protected MBeanServerConnection getConnection() throws IOException {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace) LOG.entering(CLASS, "getConnection", new Object[] {conn, serverConnector});
        try {
            // The connection is reused while conn is set; if only conn has been cleared, a fresh
            // MBeanServerConnection is fetched from the kept connector.
            if (conn == null) {
                if (serverConnector == null) {
                    Map contextEnvironment = new HashMap();
                    if (config.getCred() != null) {
                        // Credentials go into the environment only when they are configured, and
                        // the same map is given to both the factory and connect.
                        contextEnvironment.put(JMXConnector.CREDENTIALS, config.getCred());
                    }
                    serverConnector = JMXConnectorFactory.newJMXConnector(config.getJmxUrl(), contextEnvironment);
                    serverConnector.connect(contextEnvironment);
                    // From here on, connection notifications reach handleNotification, which
                    // disconnects the control on failure or close; stopInternal takes the listener
                    // off again.
                    serverConnector.addConnectionNotificationListener(this, null, null);
                }
                conn = serverConnector.getMBeanServerConnection();
            }
            return conn;
        } catch (IOException e) {
            // Drop the connection so the next call connects anew.
            conn = null;
            serverConnector = null;
            throw e;
        } finally {
            if (trace) LOG.exiting(CLASS, "getConnection", new Object[] {conn, serverConnector});
        }
    }

    /**
     * When the connection to the remote server fails or is closed, disconnect the module control,
     * which unregisters the delegated beans.
     */
    public void handleNotification(Notification notification, Object handback) {
        boolean trace = LOG.isLoggable(Level.FINEST);
        if (trace) LOG.entering(CLASS, "handleNotification", new Object[] {notification, handback});
        try {
            String type = notification.getType();
            // Other notification types, such as OPENED, are ignored.
            if (JMXConnectionNotification.FAILED.equals(type) ||
                JMXConnectionNotification.CLOSED.equals(type)) {
                if (JMXConnectionNotification.FAILED.equals(type)) {
                    LOG.severe("Connection failed to server " + config + ", message: " + notification.getMessage());
                } else {
                    LOG.info("Connection closed to server " + config + " (perhaps server was orderly stopped?), " + 
                             "message: " + notification.getMessage());
                }
                LOG.fine("Unregistering all beans for " + config);
                moduleControl.disconnect();
            }
        } finally {
            if (trace) LOG.exiting(CLASS, "handleNotification");
        }
    }

    /**
     * StatusBean reads the server URL through this getter.
     */
    public Config getConfig() {
        return config;
    }
}
