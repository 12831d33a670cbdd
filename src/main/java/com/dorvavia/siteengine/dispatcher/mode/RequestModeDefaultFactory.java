/*
 * Builds the fallback RequestMode used when none was detected: the URL from
 * createRequestUrlWithoutServlets, the default mode stored in the request, and no rewriter.
 */
package com.dorvavia.siteengine.dispatcher.mode;

import com.dorvavia.common.servlet.RequestUrlFactory;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

public class RequestModeDefaultFactory
{
    private final ModeInRequest modeInRequest;

    RequestUrlFactory requestUrlFactory = new RequestUrlFactory();

    public RequestModeDefaultFactory(ModeInRequest modeInRequest)
    {
        this.modeInRequest = modeInRequest;
    }

    public RequestMode createRequestMode(HttpServletRequest request)
    {
        String mode = modeInRequest.getDefaultMode(request);

        URI requestUrl = requestUrlFactory.createRequestUrlWithoutServlets(request);

        // The null rewriter marks that the mode is not in the URL, so ModeUrlDispatcher does not
        // forward.
        return new RequestModeImpl(requestUrl, mode, null);
    }
}
