package com.dorvavia.statistics.pageviews;

import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class PageViewsAlreadyExistsException extends Exception {
    public PageViewsAlreadyExistsException(String analyzerName, TimeResolution intervalStartTimeQuantization) {
        // The message then reports an interval extension of 0.
        this(analyzerName, intervalStartTimeQuantization, 0);
    }

    /**
     * Constructs a <code>PageViewsAlreadyExistsException</code> with a detail message specifying that there is 
     * already an analyzer with name <code>analyzerName</code> and <code>intervalStartTimeQuantization</code>.
     */
    public PageViewsAlreadyExistsException(String analyzerName, TimeResolution intervalStartTimeQuantization, int intervalExtension) {
        // The message names the analyzer, the resolution and the extension, as in "name(resolution
        // + extension)."
        super("PageViews already exists: " + analyzerName + "(" + intervalStartTimeQuantization + " + " + intervalExtension + ").");
    }
}
