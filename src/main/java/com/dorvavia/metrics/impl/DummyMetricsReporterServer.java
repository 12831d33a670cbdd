/*
 * Implements the reporter server as a no-op. Every log call is discarded and every shouldLog check
 * answers false. Keys are never stored, so getKey is always null. Reporters it creates send their
 * calls back to this same object.
 */
package com.dorvavia.metrics.impl;

import com.dorvavia.metrics.MetricsReporter;
import com.dorvavia.metrics.MetricsReporterServer;

public class DummyMetricsReporterServer implements MetricsReporterServer {

	/**
	 * Ignores the group parts and passes the bare name to the reporter.
	 */
	public MetricsReporter createGroupedMetricsReporter(String name, String groupName, String totalOpName) {
		return new MetricsReporter(name, this);
	}

	public MetricsReporter createMetricsReporter(String name) {
		return new MetricsReporter(name, this);
	}

	public void logDuration(long time, String name, String operation, String key, long duration) {
	}

	public void logDuration(String name, String operation, String key, long duration) {
	}

	public void logLastValue(long time, String name, String operation, String key, int value) {
	}

	public void logLastValue(String name, String operation, String key, int value) {
	}

	public void logOperation(long time, String name, String operation, String key, long cnt) {
	}

	public void logOperation(String name, String operation, String key, long cnt) {
	}

	public boolean shouldLogDuration(String name, String operation) {
		return false;
	}

	public boolean shouldLogLastValue(String name, String operation) {
		return false;
	}

	public boolean shouldLogOperation(String name, String operation) {
		return false;
	}

	public void logDuration(long time, String name, String operation, long duration) {
	}

	public void logDuration(String name, String operation, long duration) {
	}

	public void logOperation(long time, String name, String operation, long cnt) {
	}

	public void logOperation(String name, String operation, long cnt) {
	}

	public void logLastValue(long time, String name, String operation, int value) {
	}

	public void logLastValue(String name, String operation, int value) {
	}

	/**
	 * The pushed key is not stored, so getKey still returns null after a push.
	 */
	public void pushKey(String key) {
	}
	public void popKey(String key) {
	}
	public String getKey() {
		return null;
	}
}
