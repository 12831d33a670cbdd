package com.dorvavia.siteengine.model;

import com.dorvavia.model.ModelWrite;
import com.dorvavia.siteengine.model.context.ContextScope;
import com.dorvavia.siteengine.model.request.RequestScope;
import com.dorvavia.siteengine.scope.system.SystemScope;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This is a top level model used by velocity templates to 
 * access all model data for the current request. It tree 
 * like structure to the model, facilitating discoverability.
 *  
 */
@PublicApi
public interface TopModel
{
    /**
     * Data describing the request itself.
     */
	public RequestScope getRequest();

	/**
	 * Data about e.g. the site and page this request is about.
	 */
    public ContextScope getContext();
    
    /**
     * Data is created by a client of the CM system. This type of data is
     * destroyed after the CM system has fully rendered the page.
     */
    public ModelWrite getStack();

    /**
     * Request data only needed during the rendering. This data is destroyed after the 
     * rendering.
     */
    public ModelWrite getLocal();

    /**
     * Data that should visible at other parts of a session. This data is visible until
     * the session is invalidated. It will not be persisted and probably lost after a 
     * servlet container restart. If you need that durability you may use the system scope.
     */
    public ModelWrite getGlobal();
    
    /**
     * Data having durability, i.e. that is not necessary lost after a servlet container
     * restart.
     */
    public SystemScope getSystem();

}
