/*
 * Builds one MBeanAttributeHelper for the given application, module and component names and gives
 * it to both cache collectors, so both query the same MBean target. The getters return the same
 * two instances on every call.
 */
package com.dorvavia.management.troubleshooting.cmclient;

import com.dorvavia.management.troubleshooting.cmclient.cache.MemoryCacheUtilizationCollector;
import com.dorvavia.management.troubleshooting.cmclient.cache.PersistentCacheLocationCollector;
import com.dorvavia.management.troubleshooting.util.MBeanAttributeHelper;

import java.net.UnknownHostException;

public class CmClientStatusProvider {
	private final MBeanAttributeHelper _mbeanAttributeHelper;

	private final MemoryCacheUtilizationCollector _cacheUtilizationHelper;

	private final PersistentCacheLocationCollector _cacheLocationHelper;

	/**
	 * The helper is created first because both collectors need it. An UnknownHostException from it
	 * propagates before either collector exists.
	 */
	public CmClientStatusProvider(String applicationName, String moduleName, String componentName) throws UnknownHostException {
		_mbeanAttributeHelper = new MBeanAttributeHelper(applicationName, moduleName, componentName);

		_cacheUtilizationHelper = new MemoryCacheUtilizationCollector(_mbeanAttributeHelper);
		_cacheLocationHelper = new PersistentCacheLocationCollector(_mbeanAttributeHelper);
	}

	public MemoryCacheUtilizationCollector getCacheUtilizationCollector() {
		return _cacheUtilizationHelper;
	}

	public PersistentCacheLocationCollector getCacheLocationCollector() {
		return _cacheLocationHelper;
	}
}
