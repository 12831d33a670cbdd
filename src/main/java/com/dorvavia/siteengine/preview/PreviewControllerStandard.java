/*
 * Builds a preview URL for a content item by assembling a path of content ids and turning it into
 * a path string. getPreviewUrl takes the path from the context, or resolves the parent path when
 * the context gives none, and falls back to the item alone if that lookup fails. It may then put
 * the caller's home department page in front, checks that every element except the last supports
 * the requested preview mode, and strips leading slashes from the result. A CMException anywhere
 * else is logged and yields null, and so does an unsupported mode.
 */
package com.dorvavia.siteengine.preview;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.state.Capabilities;
import com.dorvavia.cm.app.preview.PreviewController;
import com.dorvavia.cm.app.preview.PreviewControllerContext;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.SimpleContentPathTranslator;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.siteengine.structure.ParentPathResolver;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class PreviewControllerStandard implements PreviewController {

    private static final Logger LOG = LogUtil.getLog();

    @Override
    public String getPreviewUrl(ContentId contentId, String previewMode, PreviewControllerContext context) {

       try {
           // The translator uses the same PolicyCMServer as the rest of this method, so the ids in
           // the path are resolved against the server that produced them.
           PolicyCMServer policyCMServer = context.getCmClient().getPolicyCMServer();
           SimpleContentPathTranslator pathTranslator = new SimpleContentPathTranslator();
           pathTranslator.setPolicyCMServer(policyCMServer);

           ContentId[] previewPath = context.getPreviewPath();

           // An empty path from the context means no path was supplied, so one is resolved from
           // the content's parents.
           if (previewPath.length == 0) {
               try {
                   previewPath = getPreviewContentIdPath(contentId, policyCMServer);
               } catch (CMException e) {
                   LOG.log(Level.WARNING, "Could not get parent path for " + contentId + " returning self" +
                           " as only element in parent path.", e);
                   // On failure the path holds only the item itself, built from
                   // contentId.getContentId(), so a URL can still be produced.
                   previewPath = new ContentId[] { contentId.getContentId() };
               }
           }

           // This runs before the mode check, so a prepended home page is itself tested for the
           // preview mode.
           previewPath = prependCallersHomeDepIfNeededAndPossible(contentId, previewPath, policyCMServer);

           // A null return tells the caller that this mode cannot be previewed along this path.
           if (!isModeSupportedInPreviewPath(previewPath, previewMode, policyCMServer))
               return null;
           
           return unslashify(pathTranslator.createPath(previewPath));
       } catch (CMException e) {
           LOG.log(Level.WARNING, "Failed to get preview url", e);

           return null;
       }
    }

    /**
     * Overridable hook for the path lookup; by default it delegates to ParentPathResolver, and
     * getPreviewUrl catches the CMException it throws.
     */
    protected ContentId[] getPreviewContentIdPath(ContentId contentId, PolicyCMServer policyCMServer)
            throws CMException
    {
        return new ParentPathResolver().getParentPath(contentId, policyCMServer);
    }

    /**
     * Checks every element except the last, which is the preview target itself. For example, for
     * [home, article] only home is checked. A path of one element, or an empty one, skips the loop
     * and returns true.
     */
    private boolean isModeSupportedInPreviewPath(ContentId[] previewPath, String mode, PolicyCMServer policyCMServer)
            throws CMException {

        for (int i=0; i < previewPath.length-1; i++) {
            ContentId contentId = previewPath[i];

            // Each id is mapped to an existing version, or to the latest one, before its policy is
            // fetched.
            contentId =
                    PolicyCMServerVersionUtil.getExistingContentIdOrLatestId(policyCMServer, contentId);

            Policy parentPolicy = policyCMServer.getPolicy(contentId);

            if (!Capabilities.isPreviewableInMode(parentPolicy, mode))
                return false;
        }

        return true;
    }

    /**
     * Returns the path unchanged unless it holds exactly one element and the target's policy is
     * not a Page. In that case, if the current caller's security parent is a Page, it returns
     * [home, target], for example [dept, article].
     */
    private ContentId[] prependCallersHomeDepIfNeededAndPossible(ContentId previewTargetId,
            ContentId[] currentParentIds, PolicyCMServer policyCMServer) throws CMException {
        
        if (currentParentIds.length == 1) {
            Policy policy = policyCMServer.getPolicy(previewTargetId);

            if (!(policy instanceof Page)) {
                // Policy is not a page. It might be the case that it is possible to give it a callers
                // home department as parent path making it viewable in preview.

                Policy currentCaller = PolicyUtil.getCurrentCallerPolicy(policyCMServer);
                
                Policy home = policyCMServer
                        .getPolicy(
                                currentCaller.getContent().getSecurityParentId());

                // If the caller's security parent is not a Page, the single-element path is left
                // as it was.
                if (home instanceof Page)
                {
                	currentParentIds = new ContentId[] { 
                			home.getContentId().getContentId(), 
                			currentParentIds[0] }; 
                }
            }
        }
        
        return currentParentIds;
    }

    /**
     * Recursively removes every leading slash, so "//a/b" becomes "a/b". A null value is returned
     * as null.
     */
    private String unslashify(String path) {
    	
    	if (path != null && path.startsWith("/")) {
    		return unslashify(path.substring(1));
    	}
    	
    	return path;
	}
}
