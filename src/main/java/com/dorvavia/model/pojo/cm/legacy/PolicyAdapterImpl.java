/*
 * Implements a policy whose data lives in a model instead of content components or references. It
 * is filled by a single init call plus setters for the model, domain, grouped store, store utility
 * and output template map. Those setters must all run before preCommit or getModel, since both use
 * these fields. preCommit stores the model tree into the grouped store with the CM caller set on
 * the domain. getModel returns a merged model that joins the stored model, a content model
 * carrying the content and security parent ids, and one attribute per output template mode.
 * Component and reference writes are rejected, and several lifecycle hooks do nothing.
 */
package com.dorvavia.model.pojo.cm.legacy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.cm.policymvc.PolicyCMServerModelDomain;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStoreGrouped;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeCompound;
import com.dorvavia.model.ModelTypeUnion;
import com.dorvavia.model.ModelTypeUnionLegacy;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.pojo.cm.impl.ModelDomainServiceContent;
import com.dorvavia.model.pojo.impl.PojoStoreUtil;
import com.dorvavia.model.pojo.impl.PojoStoreUtilImpl;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.user.server.Caller;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PolicyAdapterImpl implements PolicyAdapter {

    String name;

    /**
     * The last element is treated as this policy's content; the first supplies the security parent
     * id in getModel.
     */
    Content[] contents;

    InputTemplate inputTemplate;

    Policy parentPolicy;

    PolicyCMServer cmServer;

    PojoStoreUtil<?> pojoStoreUtil = new PojoStoreUtilImpl();

    ModelDomain modelDomain;

    Model model;

    ModelStoreGrouped modelStoreGrouped;

    /**
     * Keyed by each child's policy name and kept in insertion order; adding a child with an
     * existing name replaces the earlier one.
     */
    Map<String, Policy> children = new LinkedHashMap<String, Policy>();

    /**
     * Makes init take effect only once; later calls are ignored.
     */
    private boolean isInitialized;

    /**
     * Mode to output template external id. It is null until setOutputTemplates is called, and
     * getOutputTemplate and getModel both dereference it.
     */
    private Map<String, String> outputTemplates;

    @Override
    public void setPojoStoreUtil(PojoStoreUtil<?> pojoStoreUtil) {
        this.pojoStoreUtil = pojoStoreUtil;
    }

    @Override
    public PojoStoreUtil<?> getPojoStoreUtil() {
        return pojoStoreUtil;
    }

    @Override
    public void setModelDomain(ModelDomain modelDomain) {
        this.modelDomain = modelDomain;
    }

    @Override
    public ModelDomain getModelDomain() {
        return modelDomain;
    }

    @Override
    public ModelStoreGrouped getModelStoreGrouped() {
        return modelStoreGrouped;
    }

    @Override
    public void setModelStoreGrouped(ModelStoreGrouped modelStoreGrouped) {
        this.modelStoreGrouped = modelStoreGrouped;
    }

    @Override
    public PolicyCMServer getCMServer() throws CMException {
        return cmServer;
    }

    @Override
    public void addChild(Policy policy) throws CMException {
        children.put(policy.getPolicyName(), policy);
    }

    @Override
    public Policy getChildPolicy(String name) throws CMException {
        return children.get(name);
    }

    @Override
    public List<String> getChildPolicyNames() throws CMException {
        // Returns a fixed-size snapshot of the names in insertion order; children added later do
        // not appear in it, and calling add on it throws.
        return Arrays.asList(children.keySet().toArray(new String[] {}));
    }

    @Override
    public String getComponent(String name) throws CMException {
        // Model-based policies expose no components or references, so name lookups return null and
        // name lists are empty.
        return null;
    }

    @Override
    public String[] getComponentNames() throws CMException {
        return new String[] {};
    }

    @Override
    public Content getContent() {
        // Requires at least one content; an empty array throws ArrayIndexOutOfBoundsException here
        // and in getContentId.
        return contents[contents.length - 1];
    }

    @Override
    public VersionedContentId getContentId() {
        return getContent().getContentId();
    }

    @Override
    public ContentId getContentReference(String name) throws CMException {
        return null;
    }

    @Override
    public String[] getContentReferenceNames() throws CMException {
        return new String[] {};
    }

    @Override
    public InputTemplate getInputTemplate() throws CMException {
        return inputTemplate;
    }

    public void setOutputTemplates(Map<String, String> outputTemplates) {
        this.outputTemplates = outputTemplates;
    }

    @Override
    public OutputTemplate getOutputTemplate(String mode) throws CMException {
        // A mode with no entry yields null; otherwise the template is fetched by external id on
        // every call and cast to OutputTemplate.
        String outputTemplateId = outputTemplates.get(mode);

        if (outputTemplateId == null) {
            return null;
        }

        return (OutputTemplate) getCMServer().getPolicy(
                new ExternalContentId(outputTemplateId));
    }

    @Override
    public Policy getParentPolicy() throws CMException {
        return parentPolicy;
    }

    @Override
    public String getPolicyName() throws CMException {
        return name;
    }

    @Override
    public void init(String name, Content[] contents,
            InputTemplate inputTemplate, Policy parentPolicy, PolicyCMServer cmServer) {
        // Only the first call stores its arguments; later arguments are dropped silently.
        if (!isInitialized) {
            isInitialized = true;
            this.name = name;
            this.contents = contents;
            this.inputTemplate = inputTemplate;
            this.parentPolicy = parentPolicy;
            this.cmServer = cmServer;
        }
    }

    @Override
    public void postCommit() throws CMException {
    }

    @Override
    public void postCreate() throws CMException {
    }

    @Override
    public void postCreateNewVersion() throws CMException {
    }

    @Override
    public void preAbort() throws CMException {
    }

    @Override
    public void preCommit() throws CMException {
        try {
            // The caller is set before storing and cleared in finally, so a failed store still
            // leaves the domain without a caller.
            setModelDomainCaller();
            // Writes the whole model tree into the grouped store; the model, grouped store and
            // domain must already be set.
            pojoStoreUtil.storeTree(model, modelStoreGrouped, modelDomain, null);
        } finally {
            unsetModelDomainCaller();
        }
    }

    @Override
    public PrepareResult prepare() throws CMException {
        return null;
    }

    @Override
    public void removePolicyData() throws CMException {
    }

    @Override
    public void setComponent(String name, String value) throws CMException {
        throw new UnsupportedOperationException("Setting components is not supported on model based policies");
    }

    @Override
    public void setContentReference(String name, ContentId ref) throws CMException {
        throw new UnsupportedOperationException("Setting content references is not supported on model based policies");
    }

    @Override
    public void setPolicyName(String newName) throws CMException {
        throw new UnsupportedOperationException("setPolicyName is not yet supported for model based policies");
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    void setModelDomainCaller() {
        // Only a ModelDomainServiceContent domain carries a caller; any other domain is left
        // unchanged.
        if(modelDomain instanceof ModelDomainServiceContent) {
            ModelDomainServiceContent mdsc = (ModelDomainServiceContent) modelDomain;
            Caller caller = cmServer.getCurrentCaller();
            if (caller == null) {
                // A missing CM caller is replaced by NOBODY_CALLER, so conversion always receives
                // a caller.
                caller = Caller.NOBODY_CALLER;
            }
            CMSubject subject = ServiceUtil.convertCaller(caller);
            mdsc.setCaller(subject);
        }
    }

    void unsetModelDomainCaller() {
        if(modelDomain instanceof ModelDomainServiceContent) {
            ModelDomainServiceContent mdsc = (ModelDomainServiceContent) modelDomain;
            mdsc.setCaller(null);
        }
    }

    @Override
    public Model getModel(PolicyCMServerModelDomain modelFactory, ModelType type,
            ModelWrite containingModel, PolicyCMServerModelDomain.ModelBuilderState modelBuilderState)
                    throws CMException {
        // The type, containing model and builder state are ignored; the result depends only on the
        // given domain.
        return getModel(modelFactory);
    }

    Model getModel(ModelDomain domain) throws CMException {
        ModelType contentModelType = domain.getModelType("com.dorvavia.model.ContentModel");
        ModelBase contentModel;

        contentModel = new ModelBase(domain, contentModelType);

        contentModel.setAttribute("contentId", getContentId());
        // The security parent comes from the first content, while contentId comes from the last,
        // so the two can differ when several contents are given.
        contentModel.setAttribute("securityParentId",
                contents[0].getSecurityParentId());

        ModelType outputTemplateModelType = domain.getModelType( OutputTemplate.class.getName(), true, true);

        // A new compound type is built on every call, named after the input template; for an input
        // template named "article" it becomes "article_output_templates". The input template must
        // be non-null.
        ModelTypeCompound dynamicOutputTemplatesType = new ModelTypeCompound(domain, inputTemplate.getName() + "_output_templates" );
        ModelBase outputTemplatesModel = new ModelBase(domain, dynamicOutputTemplatesType);

        for (String mode : outputTemplates.keySet()) {
            // For example, mode "web" becomes attribute "outputTemplate_web", holding the template
            // that getOutputTemplate resolves, which is null when it cannot be found.
            String attributeName = "outputTemplate_" + mode;

            dynamicOutputTemplatesType.addAttribute(attributeName, outputTemplateModelType);
            outputTemplatesModel.setAttribute(attributeName, getOutputTemplate(mode));
        }

        // The union lists the stored model's type first, then the content model type, then the
        // output template type, in the same order as the models given to merge.
        ModelTypeUnion mergedType = new ModelTypeUnionLegacy(domain, "merged " + inputTemplate.getName(),
                model.getModelType(), 
                contentModelType,
                dynamicOutputTemplatesType);

        Model mergedModel = mergedType.merge(model, contentModel, outputTemplatesModel);
        
        return mergedModel;
    }
}
