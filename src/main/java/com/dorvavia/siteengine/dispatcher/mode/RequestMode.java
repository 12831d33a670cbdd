package com.dorvavia.siteengine.dispatcher.mode;

import java.net.URI;

public interface RequestMode
{
    /**
     * May be null, as when the request has no detected mode and no default mode was set.
     */
    String getMode();

    /**
     * Returns the request URL without any mode.
     *
     * @return the request URL without mode
     */
    URI getUrlWithoutMode();

    /**
     * Returns the request ModeUrl rewriter.
     * 
     * If there is a rewriter that means that the mode is in the URL. In that 
     * case getUrlWithoutMode returns a URL without the mode.
     * 
     * Can be null. Null means there is no ModeFilter that can rewrite the URLs.
     */
    ModeUrlRewriter getModeUrlRewriter();
}
