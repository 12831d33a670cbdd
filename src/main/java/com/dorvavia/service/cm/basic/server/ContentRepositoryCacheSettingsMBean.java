/*
 * Declares the read-only settings of the caching content repository: memory cache sizes and
 * timeouts for content, lookups, external ids, locks and majors, the update interval, disk cache
 * directories, the primary view, and related flags.
 */
package com.dorvavia.service.cm.basic.server;

import java.io.File;

public interface ContentRepositoryCacheSettingsMBean {
	int [] getHandleMajors();

	int getPrimaryView();

	int getContentMemoryCacheSize();

	long getContentMemoryCacheTimeout();

	int getLookupMemoryCacheSize();

	long getLookupMemoryCacheTimeout();

	long getContentCacheUpdateInterval();

	File getContentDiskCache();
	int getMaxPersistentVersions();
	
	int getExternalIdMemoryCacheSize();

  long getExternalIdMemoryCacheTimeout();
 
  boolean isPreAllocIds();
  int getLockMemoryCacheSize();
  long getLockMemoryCacheTimeout();
	
  long getMajorMemoryCacheTimeout();
  
  File getFilesDiskCache();
  
  int getFilesCacheTimeout();
  
  int getWorkflowCacheSize();
}
