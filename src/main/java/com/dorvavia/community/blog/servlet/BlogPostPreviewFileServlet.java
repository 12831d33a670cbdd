/*
 * Serves a file from blog content for preview, but only after two checks. First, the id's major
 * must equal the major the CM server returns for "Community"; otherwise status 404 goes to
 * throwNotFoundException. Second, the subclass's isCorrectUser must accept the latest version;
 * otherwise status 403 is used. Only when both checks pass does the parent servlet respond, and it
 * gets the latest version id instead of the requested id.
 */
package com.dorvavia.community.blog.servlet;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.ContentFileServlet;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicApi
public abstract class BlogPostPreviewFileServlet extends ContentFileServlet {

    @Override
    protected void respond(ContentId contentId, String string, HttpServletRequest request,
            HttpServletResponse response) throws CMException, IOException, ServletException {

        PolicyCMServer cmServer = RequestPreparator.getCMServer(request);

        boolean correctMajor = isValidMajor(contentId, cmServer);
        if (!correctMajor) {
            throwNotFoundException(response, "Blog content not found!", HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // The same latest version id is both checked by isCorrectUser and served, so the check
        // always covers the version that is sent.
        VersionedContentId latestVersionId = contentId.getLatestVersionId();
        boolean correctUser = isCorrectUser(latestVersionId, cmServer);
        if (!correctUser) {
            throwNotFoundException(response, "You are not allowed to access this content!",
                    HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        super.respond(latestVersionId, string, request, response);

    }

    /**
     * Receives the latest version id, not the requested one; returning false leads to the 403
     * branch in respond.
     */
    protected abstract boolean isCorrectUser(VersionedContentId contentId, PolicyCMServer cmServer) throws CMException;

    private boolean isValidMajor(ContentId contentId, PolicyCMServer cmServer) throws CMException {
        int objectMajor = contentId.getMajor();
        int communityMajor = cmServer.getMajorByName("Community");
        if (objectMajor != communityMajor) {
            return false;
        }
        return true;
    }

}
