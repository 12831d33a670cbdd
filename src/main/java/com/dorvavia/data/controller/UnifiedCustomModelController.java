/*
 * Bridges repository policies and unified content beans for the custom model API. Reading fills a
 * representation from a RepresentationAware policy and exposes it as a POJO-backed model; other
 * policies fall back to the inherited behavior. Creating and updating unwrap the model's bean,
 * build unified content tooling against the context's CM server and the
 * "p.config.UnifiedContentConfiguration" content, write the bean into a policy and commit it. A
 * nested PermissionChecker answers checks straight from the CM server.
 */
package com.dorvavia.data.controller;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.cm.webservice.service.UnifiedContentCreator;
import com.dorvavia.content.integration.xml.StandardObjectModelDomainFactory;
import com.dorvavia.content.integration.xml.UnifiedContentUpdater;
import com.dorvavia.content.representation.Context;
import com.dorvavia.content.representation.ContextImpl;
import com.dorvavia.data.AbstractCustomModelController;
import com.dorvavia.data.CustomModelContext;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.PojoAsModel;
import com.dorvavia.unified.content.RepresentationAware;
import com.dorvavia.unified.content.RepresentationFactory;
import com.dorvavia.unified.content.UnifiedContent;
import com.dorvavia.unified.content.UnifiedContentConfig;
import com.dorvavia.unified.content.UnifiedContentFactory;
import com.dorvavia.unified.content.impl.RepresentationFactoryImpl;
import com.dorvavia.unified.content.impl.RepresentationUtil;
import com.dorvavia.unified.content.impl.UnifiedContentConfigProviderImpl;

public class UnifiedCustomModelController extends AbstractCustomModelController
{

    public Model getCustomModel(final CustomModelContext context, ContentId contentId)
        throws CustomModelException, CMException
    {
        // The policy's type decides the path: RepresentationAware policies are converted below,
        // and anything else goes to the superclass.
        Policy policy = context.getPolicyCMServer().getPolicy(contentId);

        if (policy instanceof RepresentationAware) {
            Class<? extends UnifiedContent> spec = RepresentationUtil
                    .getSpecification((RepresentationAware) policy);

            PolicyModelDomain domain = context.getModelDomain();

            StandardObjectModelDomainFactory standardDomainFactory = new StandardObjectModelDomainFactory();

            // The top-level representation comes from a separate standard object model domain
            // created here, while objects made through the factory below come from the context's
            // domain.
            UnifiedContent top = new RepresentationFactoryImpl(
                    standardDomainFactory.createModelDomain()).createEmptyRepresentation(spec);

            // Each requested specification becomes a bean type in the context's domain, is
            // instantiated with that domain's model store factory and unwrapped. The resulting
            // bean is cast to the requested class, and Class.cast throws ClassCastException if it
            // is not of that class.
            RepresentationFactory subObjectRepresentationFactory = new RepresentationFactory() {
            
                public <T extends UnifiedContent> T createEmptyRepresentation(Class<T> specification)
                        throws IllegalArgumentException, RuntimeException
                {
                    ModelType type = context.getModelDomain().getOrCreateModelTypeBean(specification, false);

                    ModelWrite model = type.newInstance(context.getModelDomain().getModelStoreFactory());

                    Object bean = PojoAsModel.unwrapModel(model);

                    return specification.cast(bean);
                }
            };

            // Fills top from the policy's data, using the factory above for any further
            // representations; the returned wrapper uses the context's domain although top was
            // created in the standalone one.
            RepresentationUtil.getRepresentation(
                    (RepresentationAware) policy,
                    top,
                    subObjectRepresentationFactory);

            return new PojoAsModel(domain, top);
        } else {
            return super.getCustomModel(context, contentId);
        }
    }

    /**
     * Creation takes two passes on the same new policy. createUnifiedContent makes the policy from
     * the unwrapped bean and the configuration, and the updater then copies the bean's data into
     * it. The id is read only after commitContent.
     */
    @Override
    public VersionedContentId createFromCustomModel(CustomModelContext context, Model model)
        throws CustomModelException, CMException
    {
        PolicyCMServer cmServer = context.getPolicyCMServer();
        
        // The creator is given the nested PermissionChecker on the same server, so any check it
        // makes that is denied surfaces as OperationNotAllowedException.
        UnifiedContentCreator unifiedContentCreator = new UnifiedContentCreator(
                cmServer, new PermissionChecker(cmServer));
        
        UnifiedContentUpdater unifiedContentUpdater = new UnifiedContentUpdater(
                cmServer, unifiedContentCreator);
        
        ContentId unifiedContentConfigurationContentId = new ExternalContentId(
                "p.config.UnifiedContentConfiguration");

        UnifiedContentConfig unifiedContentConfig = new UnifiedContentConfigProviderImpl(
                cmServer, unifiedContentConfigurationContentId).getConfig();

        Context unifiedContentContext = new ContextImpl(unifiedContentCreator,
                unifiedContentConfig, cmServer, null);

        UnifiedContentFactory unifiedContentFactory = unifiedContentConfig.getUnifiedContentFactory();
        
        Policy contentToBeCreated = unifiedContentCreator.createUnifiedContent(
                PojoAsModel.unwrapModel(model), unifiedContentConfig, unifiedContentFactory);

        unifiedContentUpdater.updateRepresentationAwareFromUnifiedContent(
                PojoAsModel.unwrapModel(model), contentToBeCreated, unifiedContentContext);

        cmServer.commitContent(contentToBeCreated);
        
        return contentToBeCreated.getContentId();
    }

    /**
     * Unlike creation, the existing target is updated by one updater call with the fixed "Unified"
     * string and false, and the result is committed before its id is returned.
     */
    @Override
    public VersionedContentId updateFromCustomModel(CustomModelContext context, Model model, ContentId creatUpdateTarget)
        throws CustomModelException, CMException
    {
        PolicyCMServer cmServer = context.getPolicyCMServer();
        
        UnifiedContentCreator unifiedContentCreator = new UnifiedContentCreator(
                cmServer, new PermissionChecker(cmServer));
        
        UnifiedContentUpdater unifiedContentUpdater = new UnifiedContentUpdater(
                context.getPolicyCMServer(), unifiedContentCreator);
        
        ContentId unifiedContentConfigurationContentId = new ExternalContentId(
                "p.config.UnifiedContentConfiguration");

        UnifiedContentConfig unifiedContentConfig = new UnifiedContentConfigProviderImpl(
                context.getPolicyCMServer(), unifiedContentConfigurationContentId).getConfig();

        Context unifiedContentContext = new ContextImpl(unifiedContentCreator,
                unifiedContentConfig, context.getPolicyCMServer(), null);

        Policy contentToBeUpdated = unifiedContentUpdater.updatePolicyFromUnifiedContent(
                creatUpdateTarget, PojoAsModel.unwrapModel(model), "Unified", unifiedContentConfig, false,
                unifiedContentContext);
                
        context.getPolicyCMServer().commitContent(contentToBeUpdated);
        
        return contentToBeUpdated.getContentId();
    }

    /**
     * Answers each check with the CM server's checkPermission for a permission built from the name
     * and operation. A false answer becomes OperationNotAllowedException("Permission denied"), and
     * a true one returns silently.
     */
    private static class PermissionChecker extends com.dorvavia.cm.webservice.PermissionChecker
    {
        
        /**
         * Same server that is handed to the superclass; checkPermission queries it directly.
         */
        private final PolicyCMServer _cmServer;
        
        public PermissionChecker(PolicyCMServer cmServer)
        {
            super(cmServer);
            
            _cmServer = cmServer;
        }

        @Override
        public void checkPermission(ContentId contentId, int operation, String permission)
            throws CMException
        {
            boolean permissionGranted = _cmServer.checkPermission(contentId,
                    PermissionFactory.create(permission, operation), false);
            
            if (!permissionGranted) {
                throw new OperationNotAllowedException("Permission denied");
            }
        }
    }
}
