/*
 * Keeps the detected request mode and a separate default mode as servlet request attributes, so
 * both last only as long as that request. When no detected mode is stored, getRequestMode builds a
 * fallback through RequestModeDefaultFactory, which reads the default mode back through this
 * object.
 */
package com.dorvavia.siteengine.dispatcher.mode;

import javax.servlet.http.HttpServletRequest;

public class ModeInRequestImpl implements ModeInRequest
{
    private static final String DORVAVIA_DEFAULT_MODE = "dorvavia.defaultMode";

    private static final String MODE_TARGET_ATTRIBUTE_NAME = "dorvavia.modeTarget";

    /**
     * Passing this lets the factory read the value stored by setDefaultMode on the same request.
     */
    RequestModeDefaultFactory requestModeDefaultFactory = new RequestModeDefaultFactory(this);

    public void setRequestMode(HttpServletRequest httpServletRequest, RequestMode modeDetectionResult)
    {
        httpServletRequest.setAttribute(MODE_TARGET_ATTRIBUTE_NAME, modeDetectionResult);
    }

    public RequestMode getRequestMode(HttpServletRequest request)
    {
        RequestMode requestMode = getModeSetInRequest(request);

        // Covers both a mode never set and an explicit null from setRequestMode; the fallback
        // carries no rewriter.
        if (requestMode == null)
        {
            requestMode = requestModeDefaultFactory.createRequestMode(request);
        }

        return requestMode;
    }

    private RequestMode getModeSetInRequest(HttpServletRequest requestWithoutMode)
    {
        RequestMode getRequestMode;

        getRequestMode = (RequestMode) requestWithoutMode.getAttribute(
                MODE_TARGET_ATTRIBUTE_NAME);
        return getRequestMode;
    }


    public void setDefaultMode(HttpServletRequest request, String mode)
    {
        request.setAttribute(DORVAVIA_DEFAULT_MODE, mode);
    }

    public String getDefaultMode(HttpServletRequest request)
    {
        return (String) request.getAttribute(DORVAVIA_DEFAULT_MODE);
    }
}
