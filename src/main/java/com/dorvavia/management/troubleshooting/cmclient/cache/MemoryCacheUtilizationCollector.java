/*
 * Produces five MemoryCacheUtilization entries, in the same order on every call. Each entry comes
 * from three lenient attribute reads that default to -1, so an unreadable attribute gives -1
 * instead of an exception. The entry reports NOT_AVAILABLE only when all three values are
 * negative. Three caches in the ContentCache subsystem share the HitPercentage/Size/MaxSize naming
 * and go through one helper method. The content data cache and CacheMapDetails use attribute names
 * of their own.
 */
package com.dorvavia.management.troubleshooting.cmclient.cache;

import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.troubleshooting.MBeanAttributeCollector;
import com.dorvavia.management.troubleshooting.util.MBeanAttributeHelper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class MemoryCacheUtilizationCollector extends MBeanAttributeCollector {
	public MemoryCacheUtilizationCollector(MBeanAttributeHelper mbeanAttributeHelper) throws UnknownHostException {
		super(mbeanAttributeHelper);
	}

	/**
	 * No element is ever null, because every helper below always constructs an entry.
	 */
	public List<MemoryCacheUtilization> getCacheUtilizationList() {
		List<MemoryCacheUtilization> list = new ArrayList<MemoryCacheUtilization>();

		list.add(getMemoryContentDataCacheUtilization());
		list.add(getMemoryContentLookupCacheUtilization());
		list.add(getMemoryExternalIdLookupCacheUtilization());
		list.add(getMemoryFileInfoCacheUtilization());
		list.add(getCacheMapDetailsUtilization());

		return list;
	}

	private MemoryCacheUtilization getMemoryContentDataCacheUtilization() {
		// The stored count and hit rate are read at FINE, but the limit comes from the
		// configuration MBean at CONFIG with a null subsystem. Fullness therefore compares stored
		// items against the configured size. For example, 1000 stored, 1000 configured and a 90
		// percent hit rate gives ALERT.
		Object contentDataHitPercentage = tryAttribute("ContentCache", "MemoryContentDataCache", "ContentDataHitPercentage", -1);
		Object numberOfStoredContentDatas = tryAttribute("ContentCache", "MemoryContentDataCache", "NumberOfStoredContentDatas", -1);
		Object contentMemoryCacheSize = tryAttribute(DetailLevel.CONFIG, null, "ContentCacheSettings", "ContentMemoryCacheSize", -1);
		// The casts assume Integer attributes. The -1 defaults box to Integer, so defaults pass,
		// while an attribute of another type would throw ClassCastException, which nothing here
		// catches.
		return new MemoryCacheUtilization("MemoryContentDataCache", (Integer) contentDataHitPercentage, (Integer) numberOfStoredContentDatas, (Integer) contentMemoryCacheSize);
	}

	private MemoryCacheUtilization getMemoryContentLookupCacheUtilization() {
		// Raises the alert threshold from the default 95 to 98. A full cache with a 97 percent hit
		// rate is ALERT here but OK for the other caches.
		return getStandardizedCacheUtilization("MemoryContentLookupCache").alertLimit(98);
	}

	private MemoryCacheUtilization getMemoryExternalIdLookupCacheUtilization() {
		return getStandardizedCacheUtilization("MemoryExternalIdLookupCache");
	}

	private MemoryCacheUtilization getMemoryFileInfoCacheUtilization() {
		return getStandardizedCacheUtilization("MemoryFileInfoCache");
	}

	private MemoryCacheUtilization getCacheMapDetailsUtilization() {
		// The limit for this cache is read from StrongMaxSize, not MaxSize.
		Object hitPercentage = tryAttribute("PolicyCMServer", "CacheMapDetails", "HitPercentage", -1);
		Object size = tryAttribute("PolicyCMServer", "CacheMapDetails", "Size", -1);
		Object maxSize = tryAttribute("PolicyCMServer", "CacheMapDetails", "StrongMaxSize", -1);
		return new MemoryCacheUtilization("CacheMapDetails", (Integer) hitPercentage, (Integer) size, (Integer) maxSize);
	}

	private MemoryCacheUtilization getStandardizedCacheUtilization(String cacheName) {
		Object hitPercentage = tryAttribute("ContentCache", cacheName, "HitPercentage", -1);
		Object size = tryAttribute("ContentCache", cacheName, "Size", -1);
		Object maxSize = tryAttribute("ContentCache", cacheName, "MaxSize", -1);
		return new MemoryCacheUtilization(cacheName, (Integer) hitPercentage, (Integer) size, (Integer) maxSize);
	}

	/**
	 * Shorthand that fixes the level at FINE. The CONFIG read above calls the inherited
	 * five-argument form directly.
	 */
	private Object tryAttribute(String subsystem, String mbeanName, String attributeName, Object defaultValue) {
		return tryAttribute(DetailLevel.FINE, subsystem, mbeanName, attributeName, defaultValue);
	}
}
