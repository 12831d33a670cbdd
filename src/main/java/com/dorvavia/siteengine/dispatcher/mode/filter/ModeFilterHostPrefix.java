package com.dorvavia.siteengine.dispatcher.mode.filter;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.common.net.UrlUtil;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilter;
import com.dorvavia.siteengine.dispatcher.mode.RequestMode;
import com.dorvavia.siteengine.dispatcher.mode.RequestModeImpl;
import com.dorvavia.siteengine.model.RequestHeader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

/**
 * Add host name prefix when mode is present and filter it away when it is not.
 */
public class ModeFilterHostPrefix implements ModeFilter
{
    protected static final Logger LOG = LogUtil.getLog();
	
	UrlUtil urlUtil = new UrlUtil();
    String prefix;
    String mode;

    public ModeFilterHostPrefix (String prefix, String mode) {
        // The prefix is stored with a trailing dot, so "m" and "m." behave alike; a null prefix
        // fails here with a NullPointerException.
        if (!prefix.endsWith(".")) {
            prefix = prefix + ".";
        }
        
        this.prefix = prefix;
        this.mode = mode;
    }
    
    public RequestMode detectMode(URI requestUrl,
            RequestHeader requestHeader) {
        RequestMode result = null;

        URI urlWithoutMode = rewriteUrlWithoutMode(
                requestUrl, mode);

        // URI equality decides detection: an unchanged URL means the prefix was absent or the mode
        // did not match.
        if (!urlWithoutMode.equals(requestUrl)) {
            result = new RequestModeImpl(urlWithoutMode, mode, this);
        }
        
        return result;
    }

    public URI rewriteUrlWithMode(URI url, String mode) {
        URI translatedUrl = null;

        // Only this filter's own mode is rewritten; any other mode, a missing host or a URI error
        // returns null, so a ModeFilterMulti can try the next filter.
        if (matchingMode(mode)) {
            try {
                String host = url.getHost();
                
                if (null != host) {
                    if (null != prefix && host.startsWith("www.") &&
                        prefix.length() > 0) {
                        host = host.substring(4);
                    }
                    translatedUrl = urlUtil.createUrl(
		                             url.getScheme(), prefix + host,
					     url.getPort(),
					     url.getPath(),
					     url.getQuery());
			
                } else {
                    LOG.fine("Couldn't add hostname " + prefix + " to URL " + url + " because host was missing in url");
                }
            } catch (URISyntaxException e) {
                LOG.warning("Couldn't add hostname " + prefix + "to URL " + url + e.getMessage());
                // null is returned
            }
        }

        return translatedUrl;
    }

    private boolean matchingMode(String modeToTest) {
        // A null configured mode matches nothing, so the filter then neither detects nor rewrites.
        return mode != null ?
            mode.equals(modeToTest) :
                false;
    }

    public URI rewriteUrlWithoutMode(URI url, String mode) {
        String hostName = url.getHost();

        if (matchingMode(mode) && null != hostName && hostName.startsWith(prefix)) {
            // A host equal to the prefix, such as "m.", is kept whole rather than being emptied.
            if (hostName.length() > prefix.length()) {
                hostName = hostName.substring(prefix.length());
            }
            
            try {
                return urlUtil.replaceHostInUrl(url, hostName);
            } catch (URISyntaxException e) {
                LOG.warning("Couldn't rewrite hostname in URL " + url + " to " + hostName + ": " + e.getMessage());
                return url;
            }
        } else {
            return url;
        }
    }
}
