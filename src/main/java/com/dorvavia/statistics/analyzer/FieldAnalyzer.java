package com.dorvavia.statistics.analyzer;

/**
 * Analyzer for pre-defined message fields.
 * For instance, can pick out the field "request" in a request log message.
 */
public class FieldAnalyzer extends FieldAnalyzerBase {
}
