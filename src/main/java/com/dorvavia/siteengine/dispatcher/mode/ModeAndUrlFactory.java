/*
 * Pairs a URL string with a mode, taking the mode from a "mode" entry in the link parameters when
 * it is a String and otherwise from the mode stored for the current request.
 */
package com.dorvavia.siteengine.dispatcher.mode;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ModeAndUrlFactory
{
    ModeInRequest modeInRequest = new ModeInRequestImpl();

    public ModeAndUrl createModeAndUrl(String urlString, Map params, HttpServletRequest request) throws URISyntaxException
    {
        String mode = getModeFromParams(params);

        // A null map, a missing entry or a non-String value all land here; the request's mode may
        // itself be null.
        if (mode == null)
        {
            RequestMode requestMode = modeInRequest.getRequestMode(request);

            mode = requestMode.getMode();
        }

        // A malformed URL string throws URISyntaxException to the caller.
        URI url = new URI(urlString);

        return new ModeAndUrl(url, mode);
    }

    private String getModeFromParams(Map params)
    {
        if (params == null)
            return null;

        Object modeParam = params.get("mode");

        if (modeParam == null)
            return null;

        if (!(modeParam instanceof String))
            return null;

        return (String) modeParam;
    }
}
