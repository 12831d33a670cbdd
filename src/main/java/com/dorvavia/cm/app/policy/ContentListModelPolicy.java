package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policymvc.ModelPolicy;
import com.dorvavia.cm.policymvc.PolicyCMServerModelDomain;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.cm.templatemodel.FieldDescription;
import com.dorvavia.cm.templatemodel.InputTemplateDescription;
import com.dorvavia.model.LazyEval;
import com.dorvavia.model.LazyEvalInvoke;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelStoreInMap;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeCompound;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;

/**
 * Abstract base class for content list policies that support the Model API (ModelPolicy), 
 * i.e. which can provide Model implementations of templates that include list properties.
 * This class/subclass can be used as policy class of some ancestor of the list-holding content. 
 * This content must expose a ContentList.
 */

@PublicApi
public abstract class ContentListModelPolicy extends PolicyImplBase implements ContentListAware, ModelPolicy {

    /**
     * Implemented by subclasses - normally
     * by delegating to the actual list that holds the list contents.
     * See {@link ContentListAwarePolicy}.
     */
    public abstract ContentList getContentList() throws CMException;

    /**
     * getModelType and getModel must use the same attribute name, or the list will not match its
     * declared type.
     */
    protected static final String LIST_MODEL_TYPE_ATTR = "list";

    public static final String CONTENT_REFERENCE_CONTENT_ID_ATTR = "contentId";
    public static final String CONTENT_REFERENCE_CONTENT_ATTR = "content";
    public static final String CONTENT_REFERENCE_REF_METADATA_ID_ATTR = "metaId";
    public static final String CONTENT_REFERENCE_REF_METADATA_ATTR = "meta";

    /**
     * For a field with its own input template, the model type is named after that template instead
     * of the field name.
     */
    public static ModelType getModelType(PolicyCMServerModelDomain domain, InputTemplateDescription inputTemplate) {
        String name = inputTemplate.getName();
        if (inputTemplate instanceof FieldDescription && ((FieldDescription) inputTemplate).getInputTemplate() != null) {
            name = ((FieldDescription) inputTemplate).getInputTemplate();
        }

        ModelTypeCompound modelType = new ModelTypeCompound(domain, name);
        modelType.addAttribute(LIST_MODEL_TYPE_ATTR, domain.getModelType(List.class.getName()));
        return modelType;
    }

    /**
     * This implementation adds the content list as list property "list" to the model.
     */
    public Model getModel(final PolicyCMServerModelDomain domain, ModelType modelType, final ModelWrite globalModel,
            final PolicyCMServerModelDomain.ModelBuilderState modelBuilderState) throws CMException {
        final ModelStoreInMap ms = new ModelStoreInMap();
        final ModelBase model = new ModelBase(domain, modelType, ms);

        final LazyEvalContentListFactory lazyEvalContentListFactory =
            new LazyEvalContentListFactory(this, domain);
        Class lazyEvalContentListClass = lazyEvalContentListFactory.getClass();

        try {
            // Looked up by name with no parameters, so renaming createList is caught only at run
            // time. The model is then returned with a null list attribute.
            Method createListMethod =
                lazyEvalContentListClass.getMethod("createList", (Class[]) null);
            LazyEval lazyEval =
                new LazyEvalInvoke(createListMethod, lazyEvalContentListFactory);
            lazyEval.setRememberEvalValue(false); // do not store as attribute, but recreate list on each evaluation
            model.setAttribute(LIST_MODEL_TYPE_ATTR, lazyEval);
        } catch (SecurityException e) {
            logger.log(Level.WARNING, "No permit to execute create list method",
                e);
            // The model is still returned, but without a usable list.
            model.setAttribute(LIST_MODEL_TYPE_ATTR, null);
        } catch (NoSuchMethodException e) {
            logger.log(Level.WARNING, "Missing create list method");
            model.setAttribute(LIST_MODEL_TYPE_ATTR, null);
        }

        return model;
    }

    public static class LazyEvalContentListFactory {
        private PolicyModelDomain domain;
        private ContentListModelPolicy policy;

        public LazyEvalContentListFactory(Policy policy, PolicyModelDomain domain) throws CMException {
            this.domain = domain;
            // Throws ClassCastException if the policy is not a ContentListModelPolicy.
            this.policy = (ContentListModelPolicy) policy;
        }

        public List createList() throws CMException {
            // getContentList is called again on every evaluation, so each list reflects the
            // content's current state.
            return new ContentListLazyModel(policy.getContentList(), domain, policy.getCMServer());
        }
    }
}
