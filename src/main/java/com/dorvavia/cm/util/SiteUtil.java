package com.dorvavia.cm.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class SiteUtil {

	/**
	 * Get the content id of the site that holds the given content.
	 */
	public static ContentId getSiteId(ContentRead site) throws CMException {
		// Despite the parameter name, this reads the reference named "siteParentId" in group
		// "dorvavia.Parent" of whatever content is passed in.
		return site.getContentReference("dorvavia.Parent", "siteParentId");
	}

	/**
	 * Get the content id of the root content of the given site content.
	 */
	public static ContentId getRootContentId(ContentRead root) throws CMException {
		// Reads the reference named "reference0" in group "rootContent". Read failures surface as
		// CMException.
		return root.getContentReference("rootContent", "reference0");
	}

}
