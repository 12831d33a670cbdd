/*
 * Immutable holder of a request's URL without mode, its mode and the rewriter that found it; the
 * two-argument constructor leaves the rewriter null, meaning the mode was not taken from the URL.
 */
package com.dorvavia.siteengine.dispatcher.mode;

import java.net.URI;

public class RequestModeImpl implements RequestMode
{
    private final URI urlWithoutMode;

    private final String mode;

    /**
     * When non-null, ModeFilterFromRequestImpl reuses it and ModeUrlDispatcher forwards to the
     * path of urlWithoutMode.
     */
    private final ModeUrlRewriter modeUrlRewriter;

    public RequestModeImpl(URI urlWithoutMode, String mode,
            ModeUrlRewriter modeUrlRewriter)
    {
        this.urlWithoutMode = urlWithoutMode;
        this.mode = mode;
        this.modeUrlRewriter = modeUrlRewriter;
    }

    public RequestModeImpl(URI urlWithoutMode, String mode)
    {
        this.urlWithoutMode = urlWithoutMode;
        this.mode = mode;
        this.modeUrlRewriter = null;
    }

    public String getMode()
    {
        return mode;
    }

    public URI getUrlWithoutMode()
    {
        return urlWithoutMode;
    }

    public ModeUrlRewriter getModeUrlRewriter()
    {
        return modeUrlRewriter;
    }
}
