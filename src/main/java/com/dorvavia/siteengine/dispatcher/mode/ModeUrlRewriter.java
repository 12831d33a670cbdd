package com.dorvavia.siteengine.dispatcher.mode;

import java.net.URI;

/**
 * Interface of objects capable of rewriting mode in URL.
 * 
 * 
 */
public interface ModeUrlRewriter {
    
    /**
     * Modifies the supplied URL in such a way that it contains the
     * given mode. If supplied URL already contains a mode return the given URL
     * without modification.
     * 
     * @param mode
     * @param url
     * @return if no rewrite is possible we return null
     */
    URI rewriteUrlWithMode(URI url, String mode);

    /**
     * Removes a mode present in the URL and returns the rewritten URL.
     *
     * @param mode
     * @param url
     * @return the URL without the mode
     */
    URI rewriteUrlWithoutMode(URI url, String mode);

}
