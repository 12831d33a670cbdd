package com.dorvavia.pear.impl;

import com.dorvavia.pear.RMIRegistry;
import com.dorvavia.pear.SUNRMIRegistry;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;
import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * MBean server for Dorvavia. This implementation connects the MBean
 * server to an RMI registry and makes the services available.
 */
public class DorvaviaMBeanServer extends DorvaviaMBeanServerPlain {
	
	private static final String CLASS = DorvaviaMBeanServer.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS);
	private static final String BUILDER_CLASS = "javax.management.builder.initial";
	private static final String MX4J_BUILDER = "mx4j.server.MX4JMBeanServerBuilder";
	private static final String RI_BUILDER = "com.sun.jmx.mbeanserver.JmxMBeanServerBuilder";
    private static final String JBOSS_BUILDER = "org.jboss.mx.server.MBeanServerBuilderImpl";

	protected String host;

	protected JMXConnectorServer connectorServer;

	protected RMIRegistry registry;
	
	protected boolean isLocalRMIRegistry;
	
	/**
	 * Creates the MBean server and starts its JMX connector server.
	 * 
	 * @param config
	 *            the configuration of the MBeanServer.
	 * @param registry
	 *            the RMI registry, started here if it is local.
	 */
	public DorvaviaMBeanServer(ConfigRead config, RMIRegistry registry) {
		super(config);

		final String methodName = "DorvaviaMBeanServer";

		LOG.entering(CLASS, methodName);

		try {
			this.registry = registry;
			
			host = config.getString("host");

			isLocalRMIRegistry = config.getBoolean("localRMIRegistry");

			boolean rebind = true;

			// The registry is started here only when it is local and a SUNRMIRegistry; otherwise
			// it is not started here.
			if (isLocalRMIRegistry && registry instanceof SUNRMIRegistry) {
				
				((SUNRMIRegistry) registry).startRegistry();

				LOG.logp(Level.INFO, CLASS, methodName, "RMI registry started");
				
			}

			Map contextEnvironment = new HashMap();
			// These keys are the values of Context.INITIAL_CONTEXT_FACTORY and
			// Context.PROVIDER_URL, which the clients read.
			String initFactory = "java.naming.factory.initial";
			String namingUrl = "java.naming.provider.url";

			contextEnvironment.put(initFactory, config.getString(initFactory));
			contextEnvironment.put(namingUrl, config.getString(namingUrl));

			if (rebind) {
				// Lets the connector replace an existing JNDI binding under the same name instead
				// of failing.
				contextEnvironment.put("jmx.remote.jndi.rebind", "true");
			}

			String url = config.getString("jmxServiceUrl");

			JMXServiceURL serviceURL = new JMXServiceURL(url);

			connectorServer = JMXConnectorServerFactory
					.newJMXConnectorServer(serviceURL, contextEnvironment,
							mbeanServer);

			// With a JNDI service URL, start binds the stub in the registry, so the registry must
			// already be running.
			connectorServer.start();

			LOG.logp(Level.INFO, CLASS, methodName, "MBeanServer started");
		}
		catch (ConfigReadException e) {
			// Config errors pass through unchanged; anything else is printed and wrapped.
			throw e;
		}
		catch (Throwable t) {
			t.printStackTrace(System.out);
			throw new ConfigReadException("Error initializing DorvaviaMBeanServer", t);
		}
		finally {
			LOG.exiting(CLASS, methodName);
		}
	}

	/**
	 * Returns the configured host.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Stop the running MBeanServer
	 */
	@Override
	public void stop() {
		final String methodName = "stop";
		LOG.entering(CLASS, methodName);
		
		try {
			// The connector server is stopped before the MBean server, and IOException is rethrown
			// unchecked.
			connectorServer.stop();
			super.stop();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		finally {
			LOG.exiting(CLASS, methodName);
		}
	}

	/**
	 * Creates a new MBeanServer. If the javax.management.builder.initial
	 * property names a builder that can't be loaded as an MBeanServerBuilder,
	 * the MX4J, JBoss or Sun RI builder is used instead, in that order of
	 * preference. The original property value is restored afterwards.
	 */
	@Override
	protected MBeanServer createMBeanServer() {
		String builder = System.getProperty(BUILDER_CLASS);
		
		try {
			// An unset property uses the default builder. If no fallback loads either, the
			// configured value stays and the factory uses it.
			if (builder == null || isBuilderOk(builder)) {
				return MBeanServerFactory.createMBeanServer();
			} else if (isBuilderOk(MX4J_BUILDER)) {
				System.setProperty(BUILDER_CLASS, MX4J_BUILDER);
			} else if (isBuilderOk(JBOSS_BUILDER)) {
				System.setProperty(BUILDER_CLASS, JBOSS_BUILDER);
			} else if (isBuilderOk(RI_BUILDER)) {
				System.setProperty(BUILDER_CLASS, RI_BUILDER);
			}
			
			return MBeanServerFactory.createMBeanServer();
		} finally {
			// Only a non-null original is written back; when the property was unset, nothing was
			// changed on the path taken.
			if (builder != null) {
				System.setProperty(BUILDER_CLASS, builder);
			}
		}
	}

	/**
	 * Uses the context class loader. Returns false for a missing class or one that is not an
	 * MBeanServerBuilder; other loading errors propagate.
	 */
	private boolean isBuilderOk(String builderClass) {
		boolean ok = true;
		try {
			Class clazz = Thread.currentThread().getContextClassLoader().loadClass(builderClass);
			ok = MBeanServerBuilder.class.isAssignableFrom(clazz);
		} catch (ClassNotFoundException e) {
			ok = false;
		}
		return ok;
	}
}
