/*
 * Pluggable rule that, once given its policy, names the content to inherit.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.policy.Policy;

public interface InheritanceStrategy {
	void setPolicy(Policy policy);
	
	ContentId getInheritedContent();
}
