/*
 * Supplies the current content from a policy, which is returned as the object itself and gives the
 * content id. The model is built from the policy on first request and then kept.
 */
package com.dorvavia.siteengine.mvc.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.Model;
import com.dorvavia.siteengine.dispatcher.SiteEngine;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CurrentContentProviderFromPolicy implements CurrentContentProvider {

    private Logger logger = LogUtil
            .getLog(CurrentContentProviderFromPolicy.class);

    private final Policy policy;

    private Model model;

    public CurrentContentProviderFromPolicy(Policy policy) {
        this.policy = policy;
    }

    public ContentId getContentId() {
        return policy.getContentId();
    }

    public Model getModel() {
        // A failed build leaves model null, so each later call tries again.
        if (model == null) {
            getModelFromPolicy(policy);
        }

        return model;
    }

    /**
     * Stores its result in the model field instead of returning it, and getModel relies on that.
     * The model domain must be a PolicyModelDomain, and a CMException is logged at WARNING with
     * the content id.
     */
    protected void getModelFromPolicy(Policy policy) {
        PolicyModelDomain modelDomain = (PolicyModelDomain) SiteEngine
                .getApplication().getModelDomain();

        try {
            model = modelDomain.getModel(policy);
        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to get model for "
                    + policy.getContentId().getContentIdString(), e);
        }
    }

    public Object getPojo() {
        return policy;
    }

}
