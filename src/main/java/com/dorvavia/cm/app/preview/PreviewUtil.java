package com.dorvavia.cm.app.preview;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class PreviewUtil
{
    private PolicyCMServer _cmServer;
    
    public PreviewUtil(PolicyCMServer cmServer)
    {
        _cmServer = cmServer;
    }

    /**
     * @return given content id preview URL or null if content does 
     * not have the selected output template or 
     * the Preview Controller for the given output template does not return url.
     * 
     * @param contentId content id
     * @param outputTemplateExternalId output template name
     * 
     * @see com.dorvavia.cm.app.util.impl.PreviewUtil#buildPreviewUrl(ContentId, ContentId[], String, PolicyCMServer, String)
     */
    public String getPreviewUrl(ContentId contentId, String outputTemplateExternalId)
    {
        // Builds the URL with no preview path and an empty final string argument. Gives null when
        // the content lacks the template or the controller returns no URL.
        return com.dorvavia.cm.app.util.impl.PreviewUtil.buildPreviewUrl(contentId, null, outputTemplateExternalId, _cmServer, "");
    }
}
