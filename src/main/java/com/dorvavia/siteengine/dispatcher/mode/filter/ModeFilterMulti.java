/*
 * Composite filter that asks its filters in list order. detectMode and rewriteUrlWithMode stop at
 * the first non-null answer and return null if every filter gives null or the list is empty, while
 * rewriteUrlWithoutMode passes the URL through every filter in turn. The caller's list is stored
 * as given, so its order is the precedence order and later changes to it show up here.
 */
package com.dorvavia.siteengine.dispatcher.mode.filter;

import com.dorvavia.siteengine.dispatcher.mode.ModeDetector;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilter;
import com.dorvavia.siteengine.dispatcher.mode.ModeUrlRewriter;
import com.dorvavia.siteengine.dispatcher.mode.RequestMode;
import com.dorvavia.siteengine.model.RequestHeader;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

public class ModeFilterMulti
    implements ModeFilter
{
    private final List<ModeFilter> modeFilters;

    public ModeFilterMulti(List list) {
        modeFilters = list;
    }
    
    public RequestMode detectMode(URI requestUrl,
            RequestHeader requestHeader) {
        RequestMode result = null;
        
        Iterator iterator = modeFilters.iterator();
        
        while (iterator.hasNext()) {
            // Elements of the raw list are cast on use, so each must be a ModeDetector or this
            // cast fails.
            ModeDetector modeDetector = (ModeDetector) iterator.next();
            
            result = modeDetector.detectMode(requestUrl, requestHeader);
            
            if (result != null) {
                break;
            }
        }
     
        return result;
    }

    public URI rewriteUrlWithMode(URI url, String mode) {
        URI rewrittenUrl = null;
        
        Iterator iterator = modeFilters.iterator();
        
        while (iterator.hasNext()) {
            ModeUrlRewriter modeUrlRewriter =
                (ModeUrlRewriter) iterator.next();
            
            rewrittenUrl = modeUrlRewriter.rewriteUrlWithMode(url, mode);
            
            if (rewrittenUrl != null) {
                break;
            }
        }
        
        return rewrittenUrl;
    }

    public URI rewriteUrlWithoutMode(URI url, String mode) {
        /**
         * Every filter gets to rewrite the URL, one after the other.
         */
        for (ModeFilter modeFilter : modeFilters) {
            // Each filter gets the output of the one before, so a URL carrying the marks of
            // several matching filters is stripped of each of them.
            url = modeFilter.rewriteUrlWithoutMode(url, mode);
        }
        
        return url;
    }
}
