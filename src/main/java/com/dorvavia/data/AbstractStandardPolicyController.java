/*
 * Creates and updates content by opening a new policy version on the CM server and getting that
 * policy's model from the model domain. The ModelUpdater mapped for the pair of incoming model
 * type and policy model type then writes the incoming model onto it, and the version is committed.
 * Reads are inherited from CustomModelControllerFallback. Creation takes major, input template and
 * security parent from the context's bootstrap info; major and security parent have defaults, the
 * input template has none. A CMException or RuntimeException raised once the policy exists makes
 * the code abort that policy before rethrowing.
 */
package com.dorvavia.data;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;

/**
 * Provides the create and update mechanism of CustomModelWriteController by writing the incoming
 * model onto a policy's model with the ModelUpdater mapped for the two model types.
 */
public abstract class AbstractStandardPolicyController extends CustomModelControllerFallback {
    @Override
    public VersionedContentId createFromCustomModel(CustomModelContext context, Model model)
            throws CustomModelException, CMException {
        PolicyCMServer cmServer = context.getPolicyCMServer();
        PolicyModelDomain modelDomain = context.getModelDomain();
        String variant = context.getVariant();
        String modelTypeName = model.getModelType().getName();

        // Bootstrap info is looked up by model type name and variant. The context turns a lookup
        // CMException into a CustomModelException.
        CustomModelControllerMapping.ContentBootstrapInfo contentBootstrapInfo = context.getContentBootstrapInfo(
                modelTypeName, variant);

        ContentId securityParentId;
        // A mapped security parent is used as an external id. Otherwise the server's default is
        // used, and if that is null too, the external id 'p.RootDepartment'.
        if (contentBootstrapInfo.securityParentId != null) {
            securityParentId = new ExternalContentId(contentBootstrapInfo.securityParentId);
        }
        else {
            securityParentId = PolicyUtil.getDefaultSecurityParentId(cmServer);

            if (securityParentId == null) {
                securityParentId = new ExternalContentId("p.RootDepartment");
            }
        }

        int majorId;
        // Without a mapped major name, the major named "Article" is used.
        if (contentBootstrapInfo.majorName != null) {
            majorId = cmServer.getMajorByName(contentBootstrapInfo.majorName);
        }
        else {
            majorId = cmServer.getMajorByName("Article");
        }

        // The input template has no fallback. Without it nothing is created and a 403 is thrown;
        // with no variant set, String.format renders the variant as 'null'.
        if (contentBootstrapInfo.inputTemplateId != null) {
            ContentId inputTemplateId = new ExternalContentId(contentBootstrapInfo.inputTemplateId);
            // Stays null until createContent returns, so the catch blocks abort only a policy that
            // was actually created.
            Policy policy = null;

            try {
                policy = cmServer.createContent(majorId, securityParentId, inputTemplateId);
                Model policyModel = modelDomain.getModel(policy);

                // The updater is chosen by the incoming model's type name and the policy model's
                // type name.
                update(model, policyModel, context);

                // Commit runs only after update has returned normally.
                cmServer.commitContent(policy);
            }
            catch (RuntimeException e) {
                if (policy != null) {
                    cmServer.abortContent(policy, true);
                }

                throw e;
            }
            catch (CMException e) {
                if (policy != null) {
                    cmServer.abortContent(policy, true);
                }

                throw e;
            }

            return policy.getContentId();
        }
        else {
            throw new CustomModelException(403, String.format("No input template defined for '%s' in variant '%s'.",
                modelTypeName,
                variant), null);
        }
    }

    @Override
    public VersionedContentId updateFromCustomModel(CustomModelContext context, Model model, ContentId contentId)
            throws CustomModelException, CMException {
        VersionedContentId vid;

        // A VersionedContentId is used as given. A plain ContentId is wrapped with version -8 so
        // that createContentVersion always receives a versioned id.
        if (contentId instanceof VersionedContentId) {
            vid = (VersionedContentId) contentId;
        }
        else {
            vid = new VersionedContentId(contentId, -8);
        }

        Policy policy = null;

        PolicyCMServer cmServer = context.getPolicyCMServer();
        PolicyModelDomain modelDomain = context.getModelDomain();

        try {
            // Opens a new version of the content and then follows the same update, commit and
            // abort sequence as creation.
            policy = cmServer.createContentVersion(vid);
            Model policyModel = modelDomain.getModel(policy);

            update(model, policyModel, context);

            cmServer.commitContent(policy);
        }
        catch (RuntimeException e) {
            if (policy != null) {
                cmServer.abortContent(policy, true);
            }

            throw e;
        }
        catch (CMException e) {
            if (policy != null) {
                cmServer.abortContent(policy, true);
            }

            throw e;
        }

        return policy.getContentId();
    }

    /**
     * Looks up the updater through the context, which wraps a mapping CMException as
     * CustomModelException, then lets it write model onto policyModel in place.
     */
    private void update(Model model, Model policyModel, CustomModelContext context)
            throws CustomModelException {
        ModelUpdater updater = context.getModelUpdater(model.getModelType().getName(),
                policyModel.getModelType().getName());
        updater.update(model, policyModel, context);
    }
}
