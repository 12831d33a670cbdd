/*
 * Maps a single string value onto the content's own name, skipping writes the inherited ignore
 * check rejects and passing reads through returnDefaultIfConfigured.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Policy for access to the name of a content.
 */
@PublicApi
public class ContentNamePolicy extends SingleValuePolicy implements
        SystemPolicy {
	
	@Override
	public void setValue(String value) throws CMException {
		if (shouldSetBeIgnored(value)) {
			return;
		}
		
	    getContent().setName(value);
	}
	
	@Override
	public String getValue() throws CMException {
		return returnDefaultIfConfigured(getContent().getName());
	}
}
