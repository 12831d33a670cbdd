package com.dorvavia.siteengine.dispatcher.mode;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for an objects that can generate a {@link ModeUrlRewriter}
 * from the context of the current HTTP request.<br>
 * 
 * On basis of the information available in the current HTTP request
 * this object returns a {@link ModeUrlRewriter}.
 * 
 */
public interface ModeUrlRewriterFromRequest {
    
    /**
     * Returns the mode URL translator for the current request.
     * Returns a {@link ModeUrlRewriter} for the current HTTP request context.<br>
     * 
     * On basis of the information available in the current HTTP request
     * this object returns a {@link ModeUrlRewriter}.
     * 
     * @param request
     *      current HTTP request
     */
    public ModeUrlRewriter getModeFilter(HttpServletRequest request);

}
