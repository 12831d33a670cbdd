/*
 * Adapts a ModeFilterProvider to ModeDetector by asking the provider for its filter on every call,
 * so changes in the provided filter are followed without any caching here.
 */
package com.dorvavia.siteengine.dispatcher.mode;

import com.dorvavia.siteengine.model.RequestHeader;

import java.net.URI;

public class ModeDetectorFromModeFilterProvider implements ModeDetector
{
    private final ModeFilterProvider modeFilterProvider;

    public ModeDetectorFromModeFilterProvider(ModeFilterProvider modeFilterProvider)
    {
        this.modeFilterProvider = modeFilterProvider;
    }

    public RequestMode detectMode(URI requestUrl, RequestHeader requestHeader)
    {
        return modeFilterProvider.getModeFilter().detectMode(requestUrl, requestHeader);
    }
}
