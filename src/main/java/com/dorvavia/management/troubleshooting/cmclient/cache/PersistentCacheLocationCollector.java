/*
 * For each disk cache name, reads a File from the DiskCacheSettings configuration MBean. It first
 * asks for "<name>DirectoryAbsolute" with the strict lookup, and if that throws, it logs and asks
 * for "<name>Directory" with the lenient lookup defaulting to null. A null result becomes a
 * PersistentCacheLocation with NOT_AVAILABLE status. The list always holds content, files and
 * derived files, in that order.
 */
package com.dorvavia.management.troubleshooting.cmclient.cache;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.troubleshooting.MBeanAttributeCollector;
import com.dorvavia.management.troubleshooting.util.MBeanAttributeHelper;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects the persistent cache location data of three different disk caches.
 */
public class PersistentCacheLocationCollector extends MBeanAttributeCollector {
	private static final Logger LOG = LogUtil.getLog();

	public PersistentCacheLocationCollector(MBeanAttributeHelper mbeanAttributeHelper) throws UnknownHostException {
		super(mbeanAttributeHelper);
	}

	public List<PersistentCacheLocation> getCacheLocationList() {
		List<PersistentCacheLocation> list = new ArrayList<PersistentCacheLocation>();

		list.add(getContentCacheLocation());
		list.add(getFilesCacheLocation());
		list.add(getDerivedFilesCacheLocation());

		return list;
	}

	private PersistentCacheLocation getContentCacheLocation() {
		return getCacheLocation("ContentCache");
	}

	private PersistentCacheLocation getFilesCacheLocation() {
		return getCacheLocation("FilesCache");
	}

	private PersistentCacheLocation getDerivedFilesCacheLocation() {
		return getCacheLocation("DerivedFilesCache");
	}

	private PersistentCacheLocation getCacheLocation(String cacheName) {
		// The null default leaves the location without a directory, which its status reports as
		// NOT_AVAILABLE.
		Object directory = retryAttribute("DiskCacheSettings", cacheName, null);
		// The cast assumes a File attribute. Any other type throws ClassCastException, which
		// nothing here catches.
		return new PersistentCacheLocation(cacheName, (File) directory);
	}

	private Object retryAttribute(String name, String cacheName, Object defaultValue) {
		String attributeName = cacheName + "DirectoryAbsolute";

		try {
			// Uses the strict form so that a failure triggers the retry below instead of a
			// default.
			return tryAttribute(DetailLevel.CONFIG, null, name, attributeName);

		} catch (Exception e) {
			String retryAttributeName = cacheName + "Directory";

			LOG.log(Level.INFO, "Unable to find MBean attribute '" + attributeName + "', will retry with '" + retryAttributeName + "'.\n" + e.getMessage());

			// A second failure is logged by the base class and yields the default, with no further
			// attempt.
			return tryAttribute(name, retryAttributeName, defaultValue);
		}
	}

	/**
	 * Keeps CONFIG level and a null subsystem, matching the first attempt.
	 */
	private Object tryAttribute(String name, String attributeName, Object defaultValue) {
		return tryAttribute(DetailLevel.CONFIG, null, name, attributeName, defaultValue);
	}
}
