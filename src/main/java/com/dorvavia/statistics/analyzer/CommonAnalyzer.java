package com.dorvavia.statistics.analyzer;

/**
 * Can be subclassed by, but does not contain any implementation.
 */
public abstract class CommonAnalyzer extends CommonAnalyzerBase {

}
