/*
 * Supplies index configuration from content: the index name is the content's name, and the
 * strategy is a class named by the child policy indexStrategy. Every failure is logged as a
 * warning and turned into a null result instead of an exception.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.search.index.IndexConfig;
import com.dorvavia.cm.search.index.strategy.IndexStrategy;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexConfigPolicy extends ContentPolicy implements IndexConfig {
	protected final static String CLASS = IndexConfigPolicy.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);

	public String getIndexName() {
		try {
			return getName();
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "getIndexName", "Could not get index name", e);
			return null;
		}
	}

	public IndexStrategy getIndexStrategy() {
		String indexStrategyClassName = getIndexStrategyClassName();

		try {
			// Creates a fresh instance through the no-argument constructor on every call; nothing
			// is cached.
			return (IndexStrategy) Class.forName(indexStrategyClassName)
					.newInstance();
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "getIndexStrategy",
					"Index strategy " + indexStrategyClassName
							+ " threw " + e + " on instantiation.", e);
			return null;
		}
	}

	public String getIndexStrategyClassName() {
		try {
			// The child policy must implement SingleValued; its value is used as the fully
			// qualified class name.
			SingleValued indexStrategyPolicy = (SingleValued) getChildPolicy("indexStrategy");
			return indexStrategyPolicy.getValue();
		} catch (CMException e) {
			logger.logp(Level.WARNING, CLASS, "getIndexStrategyClassName",
					"Could not get index strategy class name for index '"
							+ getIndexName() + "'.", e);
			return null;
		}
	}
}
