/*
 * Base for components that need a JNDI naming context for RMI lookups. The RMI environment is set
 * directly or from connection properties, but only while the component is new. doInit builds an
 * InitialContext from the environment's provider URL and context factory and registers the
 * environment as a managed bean. It then hands over to the subclass through doInitAfterRmiInit.
 */
package com.dorvavia.application;

import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.cm.search.index.RmiEnvironment;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.management.DetailLevel;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public abstract class RmiApplicationComponentImpl extends
        ApplicationComponentImpl {
    private static final Logger LOG = LogUtil.getLog();

    private final Object[] _mutex = new Object[0];

    /**
     * Null until doInit succeeds in building the context; it stays null if creating the context
     * fails.
     */
    private Context _rmiContext = null;

    private RmiEnvironment _rmiEnvironment = null;

    protected RmiApplicationComponentImpl(String moduleName,
            String componentName, String controlDescription)
            throws IllegalArgumentException {
        super(moduleName, componentName, controlDescription);

        // A default environment, so doInit has values to use even when none were configured.
        _rmiEnvironment = new RmiEnvironment();
    }

    public Context getRmiContext() {
        return _rmiContext;
    }

    public void setRmiEnvironment(RmiEnvironment rmiEnvironment)
            throws IllegalApplicationStateException, IllegalArgumentException {
        synchronized (getStateChangeMutex()) {
            // The state check comes before the null check, so a call after initialization fails on
            // state even with a null argument.
            ensureStateNew("setRmiEnvironment");
            ConfigUtil.checkNotNullParam(rmiEnvironment, "rmiEnvironment");
            _rmiEnvironment = new RmiEnvironment(rmiEnvironment);
            LOG.config("rmiEnvironment = '" + rmiEnvironment + "'");
        }
    }

    public RmiEnvironment getRmiEnvironment() {
        synchronized (getStateChangeMutex()) {
            // Returns a copy taken under the state mutex, so callers cannot change the stored
            // environment.
            return new RmiEnvironment(_rmiEnvironment);
        }
    }

    public void readConnectionProperties(
            ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException,
            ConnectionPropertiesConfigurationException {
        ConfigUtil.checkNotNullParam(connectionProperties,
                "connectionProperties");

        // Looks up a bean named "rmiEnvironment" under this component's module name. A null result
        // leaves the current environment unchanged.
        RmiEnvironment rmiEnvironment = connectionProperties
                .getBean(getModuleName(), "rmiEnvironment",
                        RmiEnvironment.class);

        if (null != rmiEnvironment) {
            setRmiEnvironment(rmiEnvironment);
        }
    }

    protected abstract void doInitAfterRmiInit() throws InitFailedException;

    @Override
    protected void doInit() throws InitFailedException {
        LOG.info(getCompoundName() + ", rmiEnvironment: " + _rmiEnvironment);

        // Initialize JNDI
        try {
            Properties env = new Properties();

            env.put(Context.PROVIDER_URL, _rmiEnvironment.getProviderUrl());
            env.put(Context.INITIAL_CONTEXT_FACTORY, _rmiEnvironment
                    .getInitialContextFactory());
            // The context is built only from the provider URL and the initial context factory.
            _rmiContext = new InitialContext(env);
        } catch (NamingException e) {
            // The failure is only logged: initialization continues and getRmiContext returns null.
            LOG.log(Level.SEVERE, "Failed to created InitialContext for "
                    + "RMI lookup.", e);
        }

        addManagedBean(new StandardDescriptiveManagedBean(null,
                _rmiEnvironment, DetailLevel.CONFIG, null, "RmiEnvironment"));

        // The subclass hook runs even when the context could not be created, so subclasses must
        // allow for a null context.
        doInitAfterRmiInit();
    }
}
