package com.dorvavia.statistics.message.impl;

import com.dorvavia.util.ConfigurationException;
import com.dorvavia.util.GlobalData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * This wrapper maintains Java properties repository for clients of the
 * statistics queuing system. It takes care of
 *<UL>some precondition checking,
 *<LI> insuring thread-safe access to configuration information
 *<LI> guarding against invalid values
 *<LI> properly default values. 
 */
public class ClientProperties extends Properties {
	/**
	 * Process-wide instance for getConfig(). The servlet variant keeps its own copy per context
	 * instead.
	 */
	static ClientProperties config = null;
	
	/**
	 * Property name for statistics client properties.
	 */
	public static final String propName = "com.dorvavia.statistics.message.clientconfig";


	public static final String WEBAPP_RESOURCE = "WEB-INF/properties/statisticsClient.properties";
	public static final String PROPERTIES_NAME = "statisticsClient.properties";
	public static final String DORVAVIA_COMMON = "dorvavia-common";
	
	private static boolean checkedForConfig = false;

	/**
	 * Get configuration for a webapp.
	 * 
	 * This method reads from a context resource (the
	 * WEB-INF/properties/statisticsClient.properties file). It stores the
	 * properties in a context attribute. Subsequent calls are shortcircuited
	 * on that context attribute.
	 */
	public static synchronized ClientProperties getConfig(ServletContext context) throws ConfigurationException {
		// Short-circuit: read from context attribute
		
		ClientProperties config = (com.dorvavia.statistics.message.impl.ClientProperties) context.getAttribute(
				ClientProperties.propName);
		// Cached per context under propName. The class-level lock means each context loads the
		// file once.
		if (config != null)
			return config;
		
		// Read from a resource and store resource for later
		
		config = new com.dorvavia.statistics.message.impl.ClientProperties();
		try {
			InputStream resourceStream = context.getResourceAsStream(ClientProperties.WEBAPP_RESOURCE);
			if (resourceStream == null) {
				throw new ConfigurationException("Couldn't find configuration in " + 
						ClientProperties.WEBAPP_RESOURCE);
			}
			config.load(resourceStream);
		} catch (IOException e) { 
			throw new ConfigurationException("Couldn't find configuration in " + 
					ClientProperties.WEBAPP_RESOURCE);
		}
		context.setAttribute(ClientProperties.propName, config);
		
		// Return read properties
		
		return config;
	}
	
	/**
	 * Find properties file from which to read config.
	 * @throws ConfigurationException if the configuration can't be found.
	 */
	protected static File findConfigFile() throws ConfigurationException {
		// Lookup order: the system property propName, if set, names the file directly. Otherwise
		// the dorvavia-common directory, taken from a system property and then from GlobalData, is
		// searched for statisticsClient.properties.
		GlobalData globalData = GlobalData.getInstance();
		File propFile = null;
		String dorvaviaPropDirName = System.getProperty(DORVAVIA_COMMON);
		if (dorvaviaPropDirName == null) {
			dorvaviaPropDirName = (String) globalData.get(DORVAVIA_COMMON);
		}
		String propFileName = System.getProperty(propName);

		if (propFileName != null) {
			propFileName = propFileName.trim();
			propFile = new File(propFileName);
		} else {
			if (dorvaviaPropDirName == null) {
				throw new ConfigurationException("Couldn't find statistics client configuration in " + dorvaviaPropDirName);
			} else {
				// Get the directory for properties
				dorvaviaPropDirName = dorvaviaPropDirName.trim();
				File propDir = new File(dorvaviaPropDirName);
				propFile = new File(propDir, PROPERTIES_NAME);
			}
		}
		
		// The file is not checked for existence here; getConfig() reports a missing file.
		return propFile;
	}

	/**
	 * Get singleton instance. Only stores configuration information and no other
	 * information. You are free to share it as you like.
	 * @throws ConfigurationException if we can't find or read the properties file.
	 * @throws ConfigurationMissingException if the properties file doesn't exist
	 *             or no configuration was loaded.
	 */
	public static synchronized  ClientProperties getConfig() throws ConfigurationException {
		// The flag is set before loading, so a failed load is never retried. Later calls throw
		// ConfigurationMissingException.
		if (!checkedForConfig) {
			checkedForConfig = true;
			File propFile = findConfigFile(); 
			if (propFile == null) {
				throw new ConfigurationException("Can't find configuration file");
			}
			try {
				// Get the property file
				FileInputStream propStream = new FileInputStream(propFile);
				config = new ClientProperties();
				config.load(propStream);
			} catch (FileNotFoundException e) {
				String message = "Configuration file " + propFile.getAbsolutePath()  + " can't be found: " + e.getMessage();
				throw new ConfigurationMissingException(message);
			} catch (IOException e) {
				String message = "Configuration file " + propFile.getAbsolutePath()  + " can't be read: " + e.getMessage();
				throw new ConfigurationException(message);
			}
		}
		if (config == null) {
			throw new ConfigurationMissingException("No configuration found");
		}
		return config;
	}

	/** Property name of the URL to the logging servlet. */
	String SERVLET_URL_PROPERTY = "loggerServletURL";
	URL servletURL;
	boolean invalidURL = false;
	static final String SITE_ID_PROPERTY = "siteID";
	static final String OLD_SITE_ID_PROPERTY = "hostname";
	static final String SERVER_ID_PROPERTY = "serverID";
	static final String OLD_SERVER_ID_PROPERTY = "loghostname";
	static final String APPLICATION_PROPERTY = "applicationID";

	/**
	 * Returns null if the servlet is not configured, or it is malconfigured.
	 */
	public URL getServletURL() {

		// Both outcomes are cached: a missing or malformed URL is parsed once, and later property
		// changes are not seen.
		if (servletURL == null && !invalidURL) {
			String url = getProperty(SERVLET_URL_PROPERTY);
			if (url != null) {
				try {
					servletURL = new URL(url);
				} catch (MalformedURLException e) {
					invalidURL = true;
				}
			} else {
				invalidURL = true;
			}
		}

		return servletURL;
	}

	/**
	 * Returned untrimmed, unlike the host getters.
	 */
	public String getServerID() {
		return getProperty(SERVER_ID_PROPERTY);
	}

	public String getApplicationID() {
		return getProperty(APPLICATION_PROPERTY);
	}

	/**
	 * -1 means not yet parsed. Without udpPort, -1 is returned and the property is re-read on each
	 * call.
	 */
	int logPortUDP = -1;
	static final String UDP_PORT_PROPERTY = "udpPort";

	static final String LOG_HOST_PROPERTY = "host";
	String logHost;

	static final String RMI_HOST_PROPERTY = "rmiHost";
	String logHostRMI;

	static final String RMI_PORT_PROPERTY = "rmiPort";

	public int getUDPLogPort() throws ConfigurationException {
		if (logPortUDP == -1) {

			String portString = getProperty(UDP_PORT_PROPERTY);
			if (portString != null) {
				try {
					// Trimmed first, so " 514 " parses as 514.
					logPortUDP = Integer.parseInt(portString.trim());
				} catch (NumberFormatException e) {
					throw new ConfigurationException("UDP port is not a number: " + portString);
				}
			}
		}
		return logPortUDP;
	}

	public synchronized String getLogMessageHost() {

		// Only a non-null host is cached. A missing one is looked up again on every call.
		if (logHost == null) {

			logHost = getProperty(LOG_HOST_PROPERTY);
			if (logHost != null)
				logHost = logHost.trim();
		}

		return logHost;
	}

	public synchronized String getRMIHost() {

		if (logHostRMI == null) {

			logHostRMI = getProperty(RMI_HOST_PROPERTY);
			if (logHostRMI != null) {
				logHostRMI = logHostRMI.trim();
			} else {
				// Falls back to the log message host; with neither configured the result is null.
				logHostRMI = getLogMessageHost();
			}
		}

		return logHostRMI;
	}

	int logPortRMI = -1;

	public synchronized int getRMIPort() throws ConfigurationException {

		if (logPortRMI == -1) {

			String logPortRMIString = getProperty(RMI_PORT_PROPERTY);
			if (logPortRMIString == null) {
				// Not cached, so a missing rmiPort throws on every call.
				throw new ConfigurationException("RMI port not configured");
			}
			try {
				logPortRMI = Integer.parseInt(logPortRMIString.trim());
			} catch (NumberFormatException e) {
				throw new ConfigurationException("RMI port is not a number: "
						+ logPortRMIString);
			}

		}

		return logPortRMI;
	}
	
	private static final int DEFAULT_PACKET_SIZE = 1440;
	static final String PACKET_SIZE_PROPERTY = "maxPacketSize";
	int maxPacketSize=-1;
	public synchronized int getMaxPacketSize() {
		// An unparsable value falls back to 1440. There is no range check, and a configured -1 is
		// parsed again on each call.
		if (maxPacketSize==-1) {
			maxPacketSize=DEFAULT_PACKET_SIZE;
			String maxPacketSizeStr = getProperty(PACKET_SIZE_PROPERTY);
			if (maxPacketSizeStr!=null) {
				maxPacketSizeStr = maxPacketSizeStr.trim();
				try {
					maxPacketSize = Integer.parseInt(maxPacketSizeStr);
				} catch (NumberFormatException e) {
					// ok just the maxPacketSizeStr is not defined correctly
					// the default will be used
				}
			}
		}
		return maxPacketSize;
	}
	
}
