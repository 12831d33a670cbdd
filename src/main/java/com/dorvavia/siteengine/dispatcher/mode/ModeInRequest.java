package com.dorvavia.siteengine.dispatcher.mode;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the detected mode and a default mode for a single HTTP request.
 */
public interface ModeInRequest
{
    /**
     * This method is used to set the mode detection result in a request.
     * Note that a null value is legal for the param modeDetectionResult, and
     * indicates that there is no mode detected for the current URI.
     * 
     * @param httpServletRequest
     * @param modeDetectionResult
     */
    public void setRequestMode(HttpServletRequest httpServletRequest,
            RequestMode modeDetectionResult);
    
    /**
     * Gets the mode and without mode url for the current request. Note that
     * the URL without mode is a full URL and not only a path.
     * 
     * If not set it returns a request mode as if the mode is not present in the URL.
     * 
     * @param requestWithoutMode the current request
     */
    public RequestMode getRequestMode(HttpServletRequest requestWithoutMode);
    
    /**
     * Returns the default mode as set by setDefaultMode. Null is a valid value.
     */
    public String getDefaultMode(HttpServletRequest httpServletRequest);
    
    /**
     * Sets the value that getDefaultMode returns for this request; null is allowed and is then
     * returned as is.
     */
    public void setDefaultMode(HttpServletRequest httpServletRequest, String mode);
}
