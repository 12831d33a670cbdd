package com.dorvavia.application.servlet;

import com.dorvavia.application.Application;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesException;
import com.dorvavia.cm.client.DiskCacheSettings;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.jmx.JMXManagedBeanRegistry;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.servlet.ServletContext;

/**
 * Common functions for servlets that starts a dorvavia application.
 */
@PublicApi
public class ApplicationServletUtil {
	private static final Logger LOG = LogUtil.getLog();

	private static URL DEFAULT_CONNECTION_PROPERTIES_URL = null;

	static {
		try {
			DEFAULT_CONNECTION_PROPERTIES_URL = new URL(
					"http://localhost:8040/connection.properties");
		} catch (MalformedURLException e) {
			LOG.log(Level.SEVERE, "This is a bug.", e);
		}
	}

	private static final String CONNECTION_PROPERTIES_URL_PROP = "p.connectionPropertiesUrl";

	private static final String APPLICATION_NAME_PROP = "p.applicationName";

	/**
	 * Falls back to the default localhost URL when none is configured. I/O failures are rethrown
	 * as ConnectionPropertiesException.
	 */
	public static ConnectionProperties getConnectionProperties(ServletContext sc)
			throws ConnectionPropertiesException {
		try {
			return new ConnectionProperties(
					getConnectionPropertiesUrl(sc, true));
		} catch (IOException e) {
			throw new ConnectionPropertiesException(
					"Could not create connection properties.", e);
		}
	}

	/**
	 * Checks if the connection properties url is present in any of: servlet init parameter (p.connectionPropertiesUrl),
	 * system property or environmental property.
	 * 
	 * @param sc servlet context of your servlet.
	 * @param useDefaultFallback if true, return the default url 'http://localhost:8040/connection.properties' if the parameter
     *        is not specified anywhere.
	 */
	public static URL getConnectionPropertiesUrl(ServletContext sc,
			boolean useDefaultFallback) {
		String url = null;

		// Sources are checked in order: servlet init parameter, system property, environment
		// variable. The first non-null value wins, even if a later source is also set.
		try {

			// First, check the servlet context
			if (null != sc) {
				url = sc.getInitParameter(CONNECTION_PROPERTIES_URL_PROP);
			}

			if (url != null) {
				LOG.info("Got connection properties url '" + url
						+ "' from servlet context init parameter '"
						+ CONNECTION_PROPERTIES_URL_PROP + "'.");

				return new URL(url);
			}

			// Then the system properties.
			url = System.getProperty(CONNECTION_PROPERTIES_URL_PROP);

			if (url != null) {
				LOG.info("Got connection properties url '" + url
						+ "' as system property '"
						+ CONNECTION_PROPERTIES_URL_PROP + "'.");

				return new URL(url);
			}

			// If that fails, try environment variables.
			url = System.getenv(CONNECTION_PROPERTIES_URL_PROP);

			if (url != null) {
				LOG.info("Got connection properties url '" + url
						+ "' as environment property '"
						+ CONNECTION_PROPERTIES_URL_PROP + "'.");

				return new URL(url);
			}

		} catch (MalformedURLException e) {
			// A malformed value stops the search. Later sources are not consulted, and the method
			// falls through to the default or null.
			LOG.severe("Could not create url from the string '" + url + "'.");
		}

		if (useDefaultFallback) {
			LOG.info("Using default connection properties url '"
					+ DEFAULT_CONNECTION_PROPERTIES_URL + "'.");

			return DEFAULT_CONNECTION_PROPERTIES_URL;
		}

		return null;
	}

	/**
	 * Figure out dorvavia application name, as set in servlet init parameter 'p.applicationName'. If no 
	 * parameter is found, an exception is thrown.
	 */
	public static String getApplicationName(ServletContext sc)
			throws ApplicationNameNotFoundException {
		// Attributes are stored under the application name itself, so this parameter is required
		// to store or look up the application.
		String name = sc.getInitParameter(APPLICATION_NAME_PROP);

		if (name == null) {
			throw new ApplicationNameNotFoundException(
					"No application name found, should be set with init "
							+ "parameter '" + APPLICATION_NAME_PROP + "'.");
		}

		return name;
	}

	/**
	 * Store an application in servlet context using the name from servlet init
	 * parameter '@see ApplicationServletUtil#APPLICATION_NAME_PROP'
	 */
	public static void setApplication(ServletContext sc,
			Application application) throws ApplicationNameNotFoundException {
		// Uses the configured name as the attribute key. A second application stored under the
		// same name replaces the first.
		sc.setAttribute(getApplicationName(sc), application);
	}

	public static Application getApplication(ServletContext sc)
			throws ApplicationNameNotFoundException {
		// Returns null when nothing is stored under the name. A missing name parameter throws
		// before any lookup.
		return (Application) sc.getAttribute(getApplicationName(sc));
	}

	/**
	 * Reuses an existing MBeanServer if one is found, otherwise creates a new one. Any failure is
	 * logged, and the method returns null instead of throwing.
	 */
	public static JMXManagedBeanRegistry getManagedBeanRegistry() {
		try {
			MBeanServer mBeanServer = findMBeanServer();

			if (mBeanServer == null) {
				mBeanServer = MBeanServerFactory.createMBeanServer();
			}

			LOG.info("Using MBeanServer '" + mBeanServer + "'.");

			return new JMXManagedBeanRegistry(mBeanServer);
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Could not find or create MBeanServer.", e);
		}

		return null;
	}

	public static MBeanServer findMBeanServer() {
		MBeanServer mBeanServer = null;

		// A null agent id matches every registered server, and the first one found is used.
		List<?> servers = MBeanServerFactory.findMBeanServer(null);

		if (0 != servers.size()) {
			mBeanServer = (MBeanServer) servers.get(0);
		}

		return mBeanServer;
	}

	/**
	 * Configures the disk cache basedir.
	 * 
	 * @param context
	 *            The servlet context, could be stored somewhere inside your
	 *            servlet.
	 * @param settings
	 *            The disk cache settings.
	 * @param application
	 *            The application name, could be the same as your webapplication
	 *            directory name.
	 * @param module
	 *            The name of the module connecting against Dorvavia, could be
	 *            the same as your webapplication directory name.
	 */
	public static void configureDiskCacheBaseDir(ServletContext context,
			DiskCacheSettings settings, String application, String module) {

		// Requires the web application to be unpacked on disk, because getRealPath returns null
		// otherwise. The default base is WEB-INF/<application>/<module>.
		File tempDir = new File(context.getRealPath("/WEB-INF"));
		File applicationDir = new File(tempDir, application);
		settings.assignDefaultCacheBaseDirectory(new File(applicationDir,
				module));
		// The clientCacheBaseDir system property overrides the base with
		// <clientCacheBaseDir>/<application>/<module>.
		if (System.getProperty("clientCacheBaseDir") != null) {
			File clientBaseDir = new File(
					System.getProperty("clientCacheBaseDir"));
			applicationDir = new File(clientBaseDir, application);
			settings.setCacheBaseDirectory(new File(applicationDir, module));
		}

		// Directories already set are kept. Only unset ones get the relative names contentcache
		// and filescache.
		if (settings.getContentCacheDirectory() == null) {
			settings.setContentCacheDirectory(new File("contentcache"));
		}

		if (settings.getFilesCacheDirectory() == null) {
			settings.setFilesCacheDirectory(new File("filescache"));
		}
	}

	/**
	 * Configures the modules disk cache basedir.
	 * 
	 * @param context
	 *            The servlet context, could be stored somewhere inside your
	 *            servlet.
	 * @param settings
	 *            The disk cache settings.
	 * @param application
	 *            The application name, could be the same as your webapplication
	 *            directory name.
	 * @param module
	 *            The name of the module connecting against Dorvavia, could be
	 *            the same as your webapplication directory name.
	 */
	public static void configureModuleDiskCacheBaseDir(ServletContext context,
			DiskCacheSettings settings, String application, String module) {

		// Unlike configureDiskCacheBaseDir, the default base is WEB-INF itself. The module name
		// goes into the cache directory names instead.
		File tempDir = new File(context.getRealPath("/WEB-INF"));
		settings.assignDefaultCacheBaseDirectory(tempDir);
		// The override path still includes application and module, the same as in
		// configureDiskCacheBaseDir.
		if (System.getProperty("clientCacheBaseDir") != null) {
			File clientBaseDir = new File(
					System.getProperty("clientCacheBaseDir"));
			File applicationDir = new File(clientBaseDir, application);
			settings.setCacheBaseDirectory(new File(applicationDir, module));
		}

		if (settings.getContentCacheDirectory() == null) {
			// The module becomes a subdirectory, e.g. contentcache/<module>, so modules sharing a
			// base get separate caches.
			settings.setContentCacheDirectory(new File("contentcache", module));
		}

		if (settings.getFilesCacheDirectory() == null) {
			settings.setFilesCacheDirectory(new File("filescache", module));
		}
	}

}
