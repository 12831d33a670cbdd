/*
 * Gathers troubleshooting data: memory cache statistics, persistent cache locations, search usage
 * and a thread dump. The constructor wires one collector per kind. A single CmClientStatusProvider
 * supplies both cache collectors, so they share one helper bound to the CM client names. The
 * search collector is built from its own module and component names plus the index name. Each
 * getter hands its call to one collector and keeps nothing here, so the cached state lives only in
 * those collectors.
 */
package com.dorvavia.management.troubleshooting;

import com.dorvavia.management.troubleshooting.cmclient.CmClientStatusProvider;
import com.dorvavia.management.troubleshooting.cmclient.cache.MemoryCacheUtilization;
import com.dorvavia.management.troubleshooting.cmclient.cache.MemoryCacheUtilizationCollector;
import com.dorvavia.management.troubleshooting.cmclient.cache.PersistentCacheLocation;
import com.dorvavia.management.troubleshooting.cmclient.cache.PersistentCacheLocationCollector;
import com.dorvavia.management.troubleshooting.search.SearchUsage;
import com.dorvavia.management.troubleshooting.search.SearchUsageCollector;
import com.dorvavia.management.troubleshooting.thread.StackTraceCollector;

import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

public class Troubleshooter {

	private final MemoryCacheUtilizationCollector _memoryCacheUtilizationCollector;
	private final PersistentCacheLocationCollector _persistentCacheLocationCollector;
	private final SearchUsageCollector _searchUsageCollector;
	private final StackTraceCollector _stackTraceCollector;

	/**
	 * An UnknownHostException raised while building the cache provider or the search collector
	 * propagates, so no half-built instance is returned.
	 */
	public Troubleshooter(String applicationName, String cmClientModuleName, String cmClientComponentName,
	                      String rmiSearchClientModuleName, String rmiSearchClientComponentName, String indexName) throws UnknownHostException {

		CmClientStatusProvider cacheStatusProvider = new CmClientStatusProvider(applicationName, cmClientModuleName, cmClientComponentName);
		_memoryCacheUtilizationCollector = cacheStatusProvider.getCacheUtilizationCollector();
		_persistentCacheLocationCollector = cacheStatusProvider.getCacheLocationCollector();

		_searchUsageCollector = new SearchUsageCollector(applicationName, rmiSearchClientModuleName, rmiSearchClientComponentName, indexName);

		_stackTraceCollector = new StackTraceCollector(6);
	}

	/**
	 * This collector substitutes -1 for unreadable attributes, so a missing MBean shows up as a
	 * NOT_AVAILABLE entry rather than an exception.
	 */
	public List<MemoryCacheUtilization> getMemoryCacheUtilizationList() throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException, MalformedObjectNameException {
		return _memoryCacheUtilizationCollector.getCacheUtilizationList();
	}

	/**
	 * A cache whose directory could not be read appears with a null path and NOT_AVAILABLE status.
	 */
	public List<PersistentCacheLocation> getPersistentCacheLocationList() throws InstanceNotFoundException, AttributeNotFoundException, MalformedObjectNameException, ReflectionException, MBeanException {
		return _persistentCacheLocationCollector.getCacheLocationList();
	}

	public List<SearchUsage> getSearchUsageList() throws InstanceNotFoundException, AttributeNotFoundException, MalformedObjectNameException, ReflectionException, MBeanException {
		return _searchUsageCollector.getSearchUsageList();
	}

	public String getThreadDump() {
		return _stackTraceCollector.getFullDump();
	}

	/**
	 * A new random UUID is made on each call, unrelated to any collector state.
	 */
	public static String getUniqueIdentifier() {
		return UUID.randomUUID().toString();
	}
}
