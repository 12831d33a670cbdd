package com.dorvavia.siteengine.model.context;

import com.dorvavia.model.Model;
import com.dorvavia.siteengine.model.request.ContentPath;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Common scope for structure elements such as sites and pages.
 */
@PublicApi
public interface StructureScope {
	
    public ContentPath getContentPath();
    
	/**
	 * Statistics and content are both exposed as generic models, shared by site and page scopes.
	 */
	public Model getStatistics();

	public Model getContent();
}
