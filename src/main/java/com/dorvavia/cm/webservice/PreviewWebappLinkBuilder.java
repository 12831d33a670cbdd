/*
 * Builds an absolute preview URL for a content. A relative preview URL is built from the servlet
 * path and mode and split into path and query. When configured, the content's id is added to the
 * contentIdsInEdit parameter. The URL is then rebuilt from the incoming request with the new path
 * and query.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.net.UrlUtil;
import com.dorvavia.common.servlet.RequestUrlFactory;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Produces a link to the preview webapp for a given content.
 */
public class PreviewWebappLinkBuilder {

    private final String previewServletPath;
    private final boolean previewLatestVersion;
    private final PolicyCMServer cmServer;
    private final RequestUrlFactory requestUrlFactory;
    private UrlUtil urlUtil = new UrlUtil();

    public PreviewWebappLinkBuilder(String previewServletPath, boolean previewLatestVersion,
                                    PolicyCMServer cmServer, RequestUrlFactory requestUrlFactory) {
        this.previewServletPath = previewServletPath;
        this.previewLatestVersion = previewLatestVersion;
        this.cmServer = cmServer;
        this.requestUrlFactory = requestUrlFactory;
    }

    public String buildPreviewLink(ContentId contentId, String mode, HttpServletRequest request) {
        String previewRelativeUrl = PreviewUtil.buildPreviewUrl(
                contentId,
                null,
                mode,
                cmServer,
                getPreviewServletPathWithMode(mode));

        // A limit of 2 splits only at the first '?', so any later '?' stays in the query; with no
        // '?' the query stays null.
        String[] pathAndQuery = previewRelativeUrl.split("\\?", 2);
        String path = pathAndQuery[0];
        String queryString = null;
        if (pathAndQuery.length > 1) {
            queryString = pathAndQuery[1];
        }

        // When set, the id string from the content's getContentId is added to contentIdsInEdit.
        if (previewLatestVersion) {
            String contentIdString = contentId.getContentId().getContentIdString();

            queryString = appendCurrentIdToContentIdsInEdit(queryString, contentIdString);
        }

        return requestUrlFactory.
                createURIFromRequestWithNewPathAndQuery(request, path, queryString).
                toString();
    }

    /**
     * Prepends the id to the pipe-separated list. For example, contentIdsInEdit=1.2|3.4 with id
     * 5.6 gives 5.6|1.2|3.4. An id already in the list leaves it unchanged, and a missing
     * parameter is set to the id alone.
     */
    private String appendCurrentIdToContentIdsInEdit(String query, String contentIdString) {
        Map<String, String> queryParameters;
        if (query != null) {
            queryParameters = urlUtil.parseQueryString(query);
        } else {
            queryParameters = new HashMap<>();
        }
        if (queryParameters.containsKey("contentIdsInEdit")) {
            // Parse the value to see if the id is already in the list and add it if necessary.
            String paramValue = queryParameters.get("contentIdsInEdit");
            // The pipe is escaped because split takes a regular expression.
            String splitRegEx = "\\|";
            String[] split = paramValue.split(splitRegEx);
            boolean shouldInsert = true;
            for (String string : split) {
                if (string.equals(contentIdString)) {
                    shouldInsert = false;
                }
            }
            if (shouldInsert) {
                String newParamValue = contentIdString + "|" + paramValue;
                queryParameters.put("contentIdsInEdit", newParamValue);
            }
        } else {
            // Just put the parameter
            queryParameters.put("contentIdsInEdit", contentIdString);
        }

        return urlUtil.createQueryString(queryParameters);
    }

    private String getPreviewServletPathWithMode(String mode) {
        // A null mode leaves the path as it is; mode edit on path /preview gives /preview/edit.
        return previewServletPath + (mode == null ? "" : "/" + mode);
    }

}
