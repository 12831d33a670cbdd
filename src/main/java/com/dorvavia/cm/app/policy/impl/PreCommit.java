package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

/**
 * Pre-commit hook that can be called from system domain policies.
 * 
 */
public interface PreCommit {

	/**
	 * Performs pre-commit handling for the given policy.
	 */
	public void preCommit(Policy policy) throws CMException;

}
