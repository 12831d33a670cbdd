/*
 * Supplies the current content starting from just its content id: the model and the resolved
 * object are each fetched on first request and then kept in a field for later calls.
 */
package com.dorvavia.siteengine.mvc.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ObjectResolver;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.Model;
import com.dorvavia.siteengine.dispatcher.SiteEngine;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CurrentContentProviderFromContentId implements CurrentContentProvider {

    private static final Logger logger = LogUtil
            .getLog(CurrentContentProviderFromContentId.class);

    private final ContentId contentId;

    private Model model;

    private Object policy;

    private final ObjectResolver objectResolver;

    public CurrentContentProviderFromContentId(ContentId contentId,
            ObjectResolver objectResolver) {
        this.contentId = contentId;
        this.objectResolver = objectResolver;
    }

    public ContentId getContentId() {
        return contentId;
    }

    /**
     * The model comes from the application's model domain, which must be a PolicyModelDomain or
     * the cast throws ClassCastException. A CMException is logged at WARNING and leaves model
     * null, so the next call tries the lookup again.
     */
    public Model getModel() {
        if (model == null) {
            PolicyModelDomain modelDomain = (PolicyModelDomain) SiteEngine
                    .getApplication().getModelDomain();

            try {
                model = modelDomain.getModel(contentId);
            } catch (CMException e) {
                logger.log(
                        Level.WARNING,
                        "Unable to get model for content id "
                                + contentId.getContentIdString(), e);
            }

        }

        return model;
    }

    /**
     * Resolves the object through the given ObjectResolver. A null result is not remembered, so it
     * is looked up again on the next call.
     */
    public Object getPojo() {
        if (policy == null) {
            policy = objectResolver.get(contentId);
        }

        return policy;
    }
}
