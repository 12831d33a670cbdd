package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Provides methods for manipulating site parent ids.
 */
@PublicApi
public class SiteSelectPolicy extends ParentSelectPolicy {
	
	@Override
	public void initSelf() {
		// Makes the inherited parent accessors act on siteParentId. The superclass initSelf is not
		// called.
		currentParent = "siteParentId";
	}
	
	/** Same as {@link #getParentId()}. */
	public ContentId getSiteId() throws CMException {
		return getParentId();
	}

	/** Same as {@link #setParentId(ContentId)}. */
	public void setSiteId(ContentId siteId) throws CMException {
		setParentId(siteId);
	}
}
