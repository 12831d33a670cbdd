/*
 * Marks a mode as a leading path segment: with prefix "mobile" and mode "mobile", "/news/a" is
 * rewritten to "/mobile/news/a", and a request for "/mobile/news/a" is detected as that mode with
 * path "/news/a". Detection strips the prefix and reports a mode only when that changed the URL.
 */
package com.dorvavia.siteengine.dispatcher.mode.filter;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.common.net.UrlUtil;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilter;
import com.dorvavia.siteengine.dispatcher.mode.RequestMode;
import com.dorvavia.siteengine.dispatcher.mode.RequestModeImpl;
import com.dorvavia.siteengine.model.RequestHeader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModeFilterPathPrefix implements ModeFilter {
    private static Logger LOGGER = LogUtil.getLog();

    private String prefix;
    private String mode;

    private UrlUtil urlUtil = new UrlUtil();

	public ModeFilterPathPrefix(String prefix, String mode) {
        // A leading slash is added if missing, so "mobile" and "/mobile" give the same prefix
        // "/mobile"; a null prefix throws here.
        if (!prefix.startsWith("/")) {
            prefix = "/" + prefix;
        }
        this.prefix = prefix;
        this.mode = mode;
    }

	public RequestMode detectMode(URI requestUrl,
            RequestHeader requestHeader) {
        RequestMode result = null;

        URI newUrl = rewriteUrlWithoutMode(requestUrl, mode);

        if (!newUrl.equals(requestUrl)) {
            result = new RequestModeImpl(newUrl, mode, this);
        }

        return result;
    }

	public URI rewriteUrlWithMode(URI url, String mode) {
        URI translatedUrl = null;

        // Other modes, or a null configured mode, give null so a ModeFilterMulti can try another
        // filter; a URI error is logged and also gives null.
        if (modeMatches(mode)) {
            try {
                translatedUrl = urlUtil.replacePathInUri(url, prefix + url.getPath());
            } catch (URISyntaxException e) {
                LOGGER.log(Level.WARNING, "Unable to rewrite mode URL", e);
            }
        }

        return translatedUrl;
    }

    private boolean modeMatches(String modeToTest) {
        return mode != null ?
            mode.equals(modeToTest) :
                false;
    }

	public URI rewriteUrlWithoutMode(URI url, String mode) {
        if (modeMatches(mode)) {
            String path = url.getPath();

            // the prefix matches the URL if the url starts with the prefix and
            // has exactly the prefix, or if there is at least one more character
            // that is /.
            // so "/foo" is matched by "/foo", but not by "/f"

            boolean urlMatchPrefix = path.startsWith(prefix);

            // The next character decides a partial match: "/mobile/x" passes because of the slash,
            // "/mobiles" fails. A prefix ending in "/" thus matches only a path equal to it or
            // followed by a further slash.
            if (urlMatchPrefix && path.length() > prefix.length()) {
                urlMatchPrefix = path.charAt(prefix.length()) == '/';
            }

            if (urlMatchPrefix) {
                String pathWithoutPrefix = url.getPath().substring(prefix.length());

                // Stripping the whole path leaves "", which becomes "/", so "/mobile" maps to "/".
                if (pathWithoutPrefix.length() == 0) {
                    pathWithoutPrefix = "/";
                }

                try {
                    return urlUtil.replacePathInUrl(url, pathWithoutPrefix);
                } catch (URISyntaxException e) {
                    LOGGER.log(Level.WARNING, "Unable to rewrite mode URL", e);

                    return url;
                }
            } else {
                return url;
            }
        } else {
            return url;
        }
    }

}
