/*
 * Management view of the thin client cache: total size, hits, misses, average hit percentage and
 * per-analyzer figures.
 */
package com.dorvavia.statistics.thinclient.impl;

public interface ThinClientCacheMBean {

	public int getTotalCacheSize();
	public int getTotalCacheHits();
	public int getTotalCacheMisses();
	public int getAverageCacheHitPercentage();
	
	public String[] listAnalyzers();

	public int getCacheSizeForAnalyzer(String analyzerName);
	
}
