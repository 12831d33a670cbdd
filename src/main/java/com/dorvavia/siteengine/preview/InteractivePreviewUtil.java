package com.dorvavia.siteengine.preview;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

/**
 * Utility class for interfacing with the interactive controller preview.
 */
@PublicApi
public class InteractivePreviewUtil
{
    private static final Logger LOG = LogUtil.getLog();

    private final PolicyCMServer _cmServer;

    public InteractivePreviewUtil(PolicyCMServer cmServer)
    {
        if (cmServer == null) {
            throw new NullPointerException("cmServer was null");
        }

        _cmServer = cmServer;
    }

    /**
     * Returns the name of the editable element in same page in which a content
     * is displayed, <code>null</code> if not name was specified for that
     * purpose. Uses the <code>www</code> mode.
     */
    public String getInteractivePreviewEditableObjectName(ContentId contentId)
            throws CMException
    {
        // Uses the default "www" mode.
        return getInteractivePreviewEditableObjectName(contentId, "www");
    }

    /**
     * Returns the name of the editable element in same page in which a content
     * is displayed, <code>null</code> if not name was specified for that
     * purpose.
     */
    public String getInteractivePreviewEditableObjectName(ContentId contentId,
            String mode) throws CMException
    {
        // Every missing link in the chain content, policy, output template, template policy, field
        // yields null; only CMException from the lookups propagates.
        if (null == contentId) {
            return null;
        }

        Policy policy = _cmServer.getPolicy(contentId);

        if (null == policy) {
            return null;
        }

        OutputTemplate outputTemplate = policy.getOutputTemplate(mode);

        if (null == outputTemplate) {
            return null;
        }

        Policy outputTemplatePolicy = _cmServer.getPolicyFor(outputTemplate);

        if (null == outputTemplatePolicy) {
            return null;
        }

        // The cast expects a SingleValuePolicy; any other child type throws ClassCastException.
        SingleValuePolicy objectName =
            (SingleValuePolicy)outputTemplatePolicy.
                getChildPolicy("output/interactivePreviewEditableObjectName");

        if (null == objectName) {
            return null;
        }

        String value = objectName.getValue();

        // Empty values count as unset; other values are returned trimmed.
        if (StringUtil.isEmpty(value)) {
            return null;
        } else {
            return value.trim();
        }
    }

    public boolean isEditable(String[] ids, ContentId id)
    {
        // No id list, or an empty one, means no restriction: everything is editable.
        if (ids == null || ids.length == 0) {
            return true;
        }

        for (String contentIdString : ids) {
            try {
                ContentId idToCheck =
                    ContentIdFactory.createContentId(contentIdString);

                // Matching ignores versions. id must not be null once the list is non-empty.
                if (id.equalsIgnoreVersion(idToCheck)) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // An id that cannot be parsed is logged and skipped instead of failing the check.
                LOG.warning("\"" + contentIdString +
                            "\" is not a valid ContentId.");
            }
        }

        return false;
    }
}
