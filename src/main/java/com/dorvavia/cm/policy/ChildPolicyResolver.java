package com.dorvavia.cm.policy;

/**
 * Unlike Policy.getChildPolicy, this method declares no checked exception.
 */
interface ChildPolicyResolver {
	/**
	 * Get the child policy with the given relative name (or path).
	 * 
	 * @see com.dorvavia.cm.policy.Policy#getChildPolicy(java.lang.String)
	 */
	Policy getChildPolicy(String childPolicyName);
}
