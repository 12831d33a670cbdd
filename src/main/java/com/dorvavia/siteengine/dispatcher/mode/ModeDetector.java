package com.dorvavia.siteengine.dispatcher.mode;

import com.dorvavia.siteengine.model.RequestHeader;

import java.net.URI;

/**
 * Interface for mode detectors. Normally used together with
 * {@link ModeUrlRewriter}.
 * 
 *
 */
public interface ModeDetector
{
    /**
     * Detects if the requestUrl contains a mode and then returns the mode
     * and a version of the requestUrl where the mode has been stripped. If
     * no mode can be detected we return a version of requestUrl without
     * modification.
     * 
     * @param requestUrl
     */
    public RequestMode detectMode(URI requestUrl, RequestHeader requestHeader);
}
