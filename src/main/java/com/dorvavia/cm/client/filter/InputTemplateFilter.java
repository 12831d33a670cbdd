/*
 * Decides whether a content passes the filter by loading that content's input template id and
 * looking for it among the references in the content with external id
 * 'p.ChangesService.InputTemplateFilter'. The config list is fetched again on every call, so
 * changes to it apply to the next check. Each caught failure, whether loading the content, the
 * config or its list, is logged and ends in false. Content is therefore denied, not raised as an
 * error, when one of those lookups fails.
 */
package com.dorvavia.cm.client.filter;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.CMSServerException;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of ContentIdFilter that allows all content using certain
 * input templates. The input template ids to allow are read (at each call to accept) from
 * the content with external id 'p.ChangesService.InputTemplateFilter' which
 * contains a references multi value field.
 * 
 */
public class InputTemplateFilter implements ContentIdFilter
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Returns true only when a reference in the config list points to the same content as the
     * template. The comparison ignores versions, so a reference to any version of the template
     * matches.
     */
    public boolean accept(CmClient cmClient, ContentId contentId)
            throws ContentIdFilter.TemporarilyUnavailableException
    {
        PolicyCMServer cmServer = cmClient.getPolicyCMServer();

        // Stays null when the content cannot be fetched, which skips the config lookup entirely
        // and leads straight to false.
        ContentId inputTemplateId = null;
        try {
            Policy content = cmServer.getPolicy(contentId);
            // The chained getContentId calls turn the input template's id into the ContentId type
            // that equalsIgnoreVersion compares below.
            inputTemplateId = content.getInputTemplate().getContentId()
                    .getContentId();
        } catch (CMException e) {
            // Logged only at FINE, since an unloadable content simply fails the filter; the null
            // guard keeps the message from throwing on a null id.
            LOG.log(Level.FINE, String.format(
                    "Unable to fetch content '%s'.", contentId != null ? contentId.getContentIdString() : null), e);
        } catch (CMSServerException e) {
            LOG.log(Level.FINE, String.format(
                    "Unable to fetch content '%s'.", contentId != null ? contentId.getContentIdString() : null), e);
        }

        if (inputTemplateId != null) {
            ContentRead configContent = null;
            try {
                // Fetched by external id on each call, so no config state is held between calls.
                configContent = cmServer
                        .getContent(new ExternalContentId(
                                "p.ChangesService.InputTemplateFilter"));
            } catch (CMException e) {
                LOG
                        .log(
                                Level.WARNING,
                                "Unable to fetch 'p.ChangesService.InputTemplateFilter'. All content will be denied.",
                                e);
            }

            if (configContent != null) {
                ContentList contentList = null;
                try {
                    // Without this list there is nothing to match against, so the code falls
                    // through to deny.
                    contentList = configContent.getContentList();
                } catch (CMException e) {
                    LOG
                            .log(
                                    Level.WARNING,
                                    "Unable to get content list from 'p.ChangesService.InputTemplateFilter'. All content will be denied.",
                                    e);
                }

                if (contentList != null) {
                    // Linear scan that stops at the first match; an empty list matches nothing and
                    // falls through to false.
                    for (Iterator<ContentReference> iterator = contentList
                            .getListIterator(); iterator.hasNext();) {
                        if (inputTemplateId.equalsIgnoreVersion(iterator.next()
                                .getReferredContentId())) {
                            return true;
                        }
                    }
                }
            }
        }

        // Reached when no reference matched or any earlier step produced null.
        return false;
    }

}
