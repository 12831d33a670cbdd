package com.dorvavia.statistics;

/**
 * The configuration of an analyzer.
 */
public interface AnalyzerConfiguration extends GenericConfiguration {
}
