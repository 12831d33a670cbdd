package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class extends the normal Properties function by adding
 * alternative methods for reading property values.
 * 
 */
@PublicApi
public class ExtendedProperties extends Properties {
	protected final static String CLASS = ExtendedProperties.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);

	public ExtendedProperties() {
		super();
	}

	public ExtendedProperties(Properties defaults) {
		super(defaults);
	}

	/**
	 * Whitespace is trimmed before parsing; a missing or unparsable value yields defaultValue and
	 * never throws. E.g. " 42 " gives 42, "4.2" gives defaultValue.
	 */
	public int getIntProperty(String key, int defaultValue) {
		String tmp = getProperty(key);

		if (tmp != null) {
			try {
				return Integer.parseInt(tmp.trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	public long getLongProperty(String key, long defaultValue) {
		String tmp = getProperty(key);

		if (tmp != null) {
			try {
				return Long.parseLong(tmp.trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Double.valueOf also accepts forms such as "1e3" (1000.0) and "NaN".
	 */
	public double getDoubleProperty(String key, double defaultValue) {
		String tmp = getProperty(key);

		if (tmp != null) {
			try {
				return Double.valueOf(tmp.trim()).doubleValue();
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Returns true if the property exists and it's value is "true" or false if
	 * the property value is something else. If the property doesn't exist the
	 * given default value will be returned.
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		// Any present value other than "true", ignoring case, gives false, never defaultValue; an
		// empty value also gives false.
		String tmp = getProperty(key);

		if (tmp != null) {
			return Boolean.valueOf(tmp.trim()).booleanValue();
		} else {
			return defaultValue;
		}
	}

	/**
	 * Return property value as a list of strings.
	 */
	public List getList(String key) {
		return StringUtil.list(getProperty(key), ",");
	}

	/**
	 * Return a list of the values of all properties whose names consist of the
	 * given prefix followed by a number, e.g. retry.1 and retry.2 with the
	 * given prefix "retry.". The values are ordered by property name.
	 */
	public List getNumberedList(String prefix) {
		// Sorted by the whole name as a string, so retry.10 comes before retry.2. A suffix with a
		// sign, such as retry.-1, parses and is included; retry.1.x is not.
		TreeMap<String,String> list = new TreeMap<String,String>();

		// propertyNames includes keys inherited from the defaults, so those are listed too.
		Enumeration propertyNames = propertyNames();

		while (propertyNames.hasMoreElements()) {
			String propertyName = (String) propertyNames.nextElement();
			logger.logp(Level.FINEST, CLASS, "getNumberedList",
					"Checking property", new Object[] {propertyName});

			/* Is it a candidate? */
			if (propertyName.startsWith(prefix)) {
				String suffix = propertyName.substring(prefix.length());

				/* Test if it is numeric */
				try {
					Integer.parseInt(suffix);
					logger.logp(Level.FINEST, CLASS, "Adding value for",
							propertyName);
					/* So far so good, add it to list */
					String value = getProperty(propertyName);
					// getProperty returns null for a value that is not a String; such entries are
					// skipped.
					if (value != null) {
						list.put(propertyName, value);
					}
				} catch (NumberFormatException e) {
					/* OK, This property was not a part of our list. */
				}
			}
		}

		return new ArrayList<String>(list.values());
	}

	/**
	 * Return an iterator of ExtendedProperties objects, one for each numbered
	 * subconfiguration. The new sub-configurations are created by copying a
	 * property hierarchy from the main configuration, e.g.
	 * server.2.connectstring with prefix "server." will be accessible as
	 * connectstring. The result will be sorted numerically by the number
	 * following the prefix.
	 * 
	 * @see #getNumberedSubConfigs(String, Properties)
	 */
	public Iterator getNumberedSubConfigs(String prefix) {
		return getNumberedSubConfigs(prefix, this);
	}

	/**
	 * Return a sub configuration defined by given prefix. The prefix argument
	 * should not have a trailing '.', it will be added automatically. E.g.
	 * given the entries: <br/>
	 * <br/>
	 * server.1.host=db.example<br/>
	 * server.1.connections=1<br/>
	 * server.1.partitions=2-2<br/>
	 * <br/>
	 * A call to getSubConfiguration("server.1")
	 * will result in a new ExtendedProperties object with the following entries:<br/>
	 * <br/>
	 * host=db.example<br/>
	 * connections=1<br/>
	 * partitions=2-2<br/>
	 * 
	 * @see #getSubConfiguration(String, Properties)
	 */
	public ExtendedProperties getSubConfiguration(String prefix) {
		return getSubConfiguration(prefix, this);
	}

	/**
	 * If dorvavia-common names a file, its parent directory is used; a bare relative file name has
	 * no parent and is rejected.
	 */
	static public File getConfigPropertiesFullPath(String filename)
			throws FileNotFoundException {
		String dorvaviaCommonDirName = System.getProperty("dorvavia-common");
		if (dorvaviaCommonDirName == null) {
			throw new FileNotFoundException(
					"Couldn't find dorvavia-common, property not set");
		}

		File dorvaviaCommonDir = new File(dorvaviaCommonDirName);

		if (dorvaviaCommonDir.isFile())
			dorvaviaCommonDir = dorvaviaCommonDir.getParentFile();
		if (dorvaviaCommonDir == null)
			throw new FileNotFoundException(
					"Couldn't find configuration file/directory "
							+ dorvaviaCommonDirName);

		File propertyFile = new File(dorvaviaCommonDir, filename);

		// Only a regular file passes; a directory of that name also throws FileNotFoundException.
		if (!propertyFile.isFile()) {
			throw new FileNotFoundException("Couldn't find property file "
					+ filename);
		}

		return propertyFile;
	}

	/**
	 * Retrieve a properties file contained in the directory pointed to by
	 * the dorvavia-common system property. If the dorvavia-common property
	 * points to a file, the directory containing that file is used.
	 * 
	 * @param filename
	 *            the file (within the dorvavia-common directory) whose content
	 *            should be return as ExtendedProperties
	 * 
	 * @return the content of the given properties file as ExtendedProperties
	 * @throws IOException
	 * @throws FileNotFoundException
	 *             if the dorvavia-common property is not set or doesn't point
	 *             to a directory/configuration file, or if the given file
	 *             cannot be found there
	 */

	static public ExtendedProperties getConfigProperties(String filename)
			throws IOException {
		File propertyFile = getConfigPropertiesFullPath(filename);
		return loadPropertyFile(propertyFile);
	}

	public static ExtendedProperties loadPropertyFile(File propertyFile)
			throws IOException {
		InputStream in = new FileInputStream(propertyFile);
		ExtendedProperties returnValue = loadPropertyFile(in);
		in.close();
		return returnValue;
	}

	/**
	 * Loaded entries become the defaults of the returned object, not its own entries: getProperty
	 * and propertyNames see them, but size() and keySet() are empty. The stream is not closed
	 * here.
	 */
	public static ExtendedProperties loadPropertyFile(InputStream in)
			throws IOException {
		Properties p = new Properties();
		p.load(in);
		return new ExtendedProperties(p);
	}

	/**
	 * See documentation for getNumberedSubConfigs(String).
	 */
	static public Iterator getNumberedSubConfigs(String prefix, Properties main) {
		logger.entering(CLASS, "getNumberedSubConfigs", new Object[] {prefix,
				main});
		try {
			// Keyed by the parsed number, so server.2 precedes server.10.
			TreeMap<Integer, ExtendedProperties> list = new TreeMap<Integer, ExtendedProperties>();
			int i = 0;

			Enumeration propertyNames = main.propertyNames();

			while (propertyNames.hasMoreElements()) {
				String propertyName = (String) propertyNames.nextElement();
				logger.logp(Level.FINEST, CLASS, "getNumberedSubConfigs",
						"Checking property", new Object[] {propertyName});

				/* Is it a candidate? */
				if (propertyName.startsWith(prefix)) {
					String suffix = propertyName.substring(prefix.length());

					/* Test if it is numeric */
					try {
						// Several properties with the same number, e.g. server.2.host and
						// server.2.port, each rebuild the same sub-configuration under key 2; the
						// later one replaces an equal earlier one.
						try {
							Integer.parseInt(suffix);
						} catch (NumberFormatException e) {
							/*
							 * Suffixes like "2.name" use their leading number.
							 */
							String[] paths = StringUtil.split(suffix, ".");

							// E.g. suffix "2.host" gives paths[0] "2" and propertyName "server.2";
							// a non-numeric first part throws and the property is skipped.
							if (paths == null || paths.length <= 0) {
								throw e;
							}

							suffix = paths[0];
							// Rebuilding the name from the parsed number normalises it:
							// "server.02.host" looks up entries under "server.2." while the key is
							// 2. A bare "server.2" with no deeper entries gives an empty
							// sub-configuration.
							propertyName = prefix + Integer.parseInt(suffix);
						}

						logger.logp(Level.FINEST, CLASS, "Adding subconfig",
								propertyName);

						/* So far so good, add it to list */
						list.put(new Integer(suffix), getSubConfiguration(
								propertyName, main));
					} catch (NumberFormatException e) {
					}
				}
			}

			logger.logp(Level.FINEST, CLASS, "getNumberedSubConfigs",
					"Returning " + list.values());

			// Iterates in ascending numeric order over a map built by this call.
			return list.values().iterator();
		} finally {
			logger.exiting(CLASS, "getNumberedSubConfigs");
		}
	}

	/**
	 * @see #getSubConfiguration(String)
	 */
	static public ExtendedProperties getSubConfiguration(String argPrefix,
			Properties main) {
		ExtendedProperties subConfig = new ExtendedProperties();

		// The dot is appended here, so "server.1" matches server.1.host but not server.10.host.
		String prefix = argPrefix + '.';
		int prefixLength = prefix.length();

		Enumeration en = main.propertyNames();
		String propertyName;
		while (en.hasMoreElements()) {
			propertyName = (String) en.nextElement();

			// The length check drops a name equal to the prefix itself, which would give an empty
			// key.
			if (propertyName.length() > prefixLength
					&& propertyName.startsWith(prefix)) {
				String suffix = propertyName.substring(prefix.length());
				subConfig.setProperty(suffix, main.getProperty(propertyName));
			}
		}

		return subConfig;
	}
}
