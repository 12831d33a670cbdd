package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;

/**
 * Policy class providing the query syntax help text of the search frame.
 */
public class SearchFrameQuerySyntaxPolicy extends ContentPolicy
{
	private static final String HELP_TEXT_CHILD_POLICY = "helpText";
	
	/**
	 * @return the help text
	 */
	public String getHelpText() throws CMException
	{
		// The "helpText" child must implement SingleValued. Otherwise the cast throws.
		return ((SingleValued) getChildPolicy(HELP_TEXT_CHILD_POLICY)).getValue();
	}
}
