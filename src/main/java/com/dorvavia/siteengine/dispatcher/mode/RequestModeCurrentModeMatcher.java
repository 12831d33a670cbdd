/*
 * Tells whether a given mode equals the current request's mode, with null matching only null.
 */
package com.dorvavia.siteengine.dispatcher.mode;

import javax.servlet.http.HttpServletRequest;

public class RequestModeCurrentModeMatcher
{
    ModeInRequest modeInRequest = new ModeInRequestImpl();

    public boolean isCurrentModeMatchingMode(String mode, HttpServletRequest request)
    {
        // The mode comes from the detected mode or, failing that, the default mode stored in the
        // request.
        String currentMode = modeInRequest.getRequestMode(request).getMode();

        if (mode == null)
        {
            return currentMode == null;
        }
        else
        {
            return mode.equals(currentMode);
        }
    }
}
