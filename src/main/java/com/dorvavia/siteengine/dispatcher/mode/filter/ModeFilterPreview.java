/*
 * Handles preview URLs of the form "/<previewPrefix>/<mode>/...": an inner path prefix filter on
 * "/preview/<mode>" does the matching, and "/preview" is put back afterwards, so preview URLs stay
 * preview URLs once the mode is removed. For prefix "preview" and mode "mobile", detecting on
 * "/preview/mobile/news" gives "/preview/news", and rewriting "/preview/news" with mode "mobile"
 * gives "/preview/mobile/news".
 */
package com.dorvavia.siteengine.dispatcher.mode.filter;

import com.dorvavia.common.net.UrlUtil;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilter;
import com.dorvavia.siteengine.dispatcher.mode.RequestMode;
import com.dorvavia.siteengine.dispatcher.mode.RequestModeImpl;
import com.dorvavia.siteengine.model.RequestHeader;

import java.net.URI;
import java.net.URISyntaxException;

public class ModeFilterPreview implements ModeFilter {
    ModeFilterPathPrefix modeFilterPathPrefix;

    private UrlUtil urlUtil = new UrlUtil();

    private String previewPath;

    private String previewStartsWithPath;

    public ModeFilterPreview(String previewPrefix, String mode) {
        previewPath = "/" + previewPrefix;
        // The trailing slash keeps "/previewx" from counting as a preview path.
        previewStartsWithPath = previewPath + "/";

        String previewModePath = previewPath + "/" + mode;
        // A null mode gives the path "/preview/null", but the inner filter then never matches, so
        // this filter detects and rewrites nothing.
        modeFilterPathPrefix = new ModeFilterPathPrefix(previewModePath, mode);
    }

    public RequestMode detectMode(URI requestUrl, RequestHeader requestHeader) {
        RequestMode modeDetectionResult = modeFilterPathPrefix.detectMode(requestUrl, requestHeader);

        // The inner filter strips "/preview/mobile" whole, so "/preview" has to be added back to
        // the remaining path.
        if (modeDetectionResult != null) {
            modeDetectionResult = addPreviewPrefixToRequestMode(modeDetectionResult);
        }

        return modeDetectionResult;
    }

    private RequestMode addPreviewPrefixToRequestMode(RequestMode modeDetectionResult) {
        URI translatedUrl = modeDetectionResult.getUrlWithoutMode();

        URI pathWithPreviewPrefix = addPreviewPrefix(translatedUrl);

        return new RequestModeImpl(pathWithPreviewPrefix, modeDetectionResult
                .getMode(), this);
    }

    private URI addPreviewPrefix(URI url) {
        try {
            URI pathWithPreviewPrefix = urlUtil.replacePathInUrl(url, previewPath
                    + url.getPath());

            return pathWithPreviewPrefix;
        } catch (URISyntaxException e) {
            // shouldn't happen.
            throw new RuntimeException(e);
        }
    }

    public URI rewriteUrlWithMode(URI url, String mode) {
        RequestMode modeDetectionResultWithoutPreviewPrefix = removePreviewPrefix(url, mode);

        URI translatedUrl;

        // URLs outside "/preview" give null, so a ModeFilterMulti can try other filters.
        if (modeDetectionResultWithoutPreviewPrefix != null) {
            translatedUrl = modeFilterPathPrefix.rewriteUrlWithMode(
                    modeDetectionResultWithoutPreviewPrefix.getUrlWithoutMode(),
                    modeDetectionResultWithoutPreviewPrefix.getMode());
        } else {
            translatedUrl = null;
        }

        return translatedUrl;
    }

    private RequestMode removePreviewPrefix(URI url, String mode) {
        String path = url.getPath();

        RequestMode modeDetectionResultWithoutPreviewPrefix;

        if (path.equals(previewPath) || path.startsWith(previewStartsWithPath)) {
            // The remaining path keeps its leading slash, so "/preview/news" becomes "/news";
            // "/preview" alone leaves an empty path.
            String pathWithoutPreviewPrefix = path.substring(previewPath.length());

            URI urlWithoutPrefix;
            try {
                urlWithoutPrefix = urlUtil.replacePathInUrl(url, pathWithoutPreviewPrefix);
            } catch (URISyntaxException e) {
                // this shouldn't happen
                throw new RuntimeException(e);
            }

            modeDetectionResultWithoutPreviewPrefix = new RequestModeImpl(
                    urlWithoutPrefix, mode, this);
        } else {
            modeDetectionResultWithoutPreviewPrefix = null;
        }

        return modeDetectionResultWithoutPreviewPrefix;
    }

    public URI rewriteUrlWithoutMode(URI url, String mode) {
        URI rewrittenUrl = modeFilterPathPrefix.rewriteUrlWithoutMode(url, mode);

        // The inner filter returns the same URL when nothing matched, so a changed URL shows the
        // mode prefix was there and "/preview" must be restored.
        if (!rewrittenUrl.equals(url)) {
            // only did something if the URL was prefixed
            return addPreviewPrefix(rewrittenUrl);
        } else {
            return url;
        }
    }
}
