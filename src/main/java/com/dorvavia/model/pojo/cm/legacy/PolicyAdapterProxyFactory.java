/*
 * Builds a tree of policy adapters over a model for legacy content policies, wrapping each adapter
 * in a proxy when its model type is a pojo type that declares public interfaces. createPolicy
 * takes the model type from the input template's "modelTypeName" parameter, or else from the model
 * it loads or creates. It stores model data under the policy name inside the content and swaps the
 * last content element for a wrapper that holds the top model. createChildPolicies then walks the
 * input template's sub templates recursively: String attributes become single-valued adapters, and
 * other attributes become nested adapters that share the same grouped store. The model domain is
 * looked up once from the CM client and kept in a field.
 */
package com.dorvavia.model.pojo.cm.legacy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.CmClientProvider;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyProxyFactory;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.model.FallbackProxy;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelInstanceFactory;
import com.dorvavia.model.ModelStore;
import com.dorvavia.model.ModelStoreGrouped;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypePojo;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.PojoAsModel;
import com.dorvavia.model.storage.ModelStoreGroupedPrefixed;
import com.dorvavia.model.storage.legacy.ModelStoreInContent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class PolicyAdapterProxyFactory
    implements PolicyProxyFactory
{
    /**
     * Filled lazily by getModelDomain. createOrLoadModel and createModelInstance read this field
     * directly, so getModelDomain must have run first, as createPolicy does before loading the
     * model.
     */
    ModelDomain modelDomain;
    
    @Override
    public Policy createPolicy(String name, Content[] content, InputTemplate inputTemplate, Policy parentPolicy, PolicyCMServer cmServer)
        throws CMException
    {
        // Delegates with a fresh, empty output template map.
        return createPolicy(name, content, inputTemplate, new HashMap<String, String>(), parentPolicy, cmServer);
    }

    public Policy createPolicy(String name, Content[] contents, InputTemplate inputTemplate, Map<String, String> outputTemplates,
                               Policy parentPolicy, PolicyCMServer cmServer)
            throws CMException
    {
        ModelType modelType;
        // Null when the template has no such parameter; the type is then read from the top model
        // after it is loaded or created.
        String modelTypeName = PolicyUtil.getParameter("modelTypeName", inputTemplate);

        PolicyAdapterImpl policyAdapter = new PolicyAdapterImpl();
        policyAdapter.init(name, contents, inputTemplate, parentPolicy, cmServer);
        policyAdapter.setModelDomain(getModelDomain(cmServer));
        policyAdapter.setOutputTemplates(outputTemplates);

        try {    
            // The caller stays set for the whole build and is unset in the finally block, so it is
            // cleared even when loading or child creation throws.
            policyAdapter.setModelDomainCaller();
    
            if (modelTypeName != null) {
                modelType = getModelDomain(cmServer).getModelType(modelTypeName);
            } else {
                modelType = null;
            }
            
            // The plain store backs newly created model instances, while the grouped prefixed
            // store is used to load the existing tree and is shared by every child adapter.
            ModelStoreInContent modelStoreInContent = new ModelStoreInContent(policyAdapter.getContent(), name);
            ModelStoreGrouped modelStoreGrouped = new ModelStoreGroupedPrefixed(modelStoreInContent, name);
            policyAdapter.setModelStoreGrouped(modelStoreGrouped);
            
            // createOrLoadModel also sets this model on the adapter before returning it.
            ModelWrite topModel = (ModelWrite)createOrLoadModel(policyAdapter, modelType, modelStoreInContent);
            
            if (modelType == null) {
                modelType = topModel.getModelType();
            }
    
            // contents must hold at least one element. Replacing the last element mutates the
            // caller's array in place, so the child policies built below receive the wrapper
            // rather than the raw content.
            int lastContentIndex = contents.length - 1;
            Content content = contents[lastContentIndex];
            ModelContentWrapper modelContentWrapper = new ModelContentWrapper(content, topModel);
            contents[lastContentIndex] = modelContentWrapper;
    
            createChildPolicies(inputTemplate, cmServer, topModel, modelType, modelStoreInContent, policyAdapter, contents, modelStoreGrouped);
    
            // This runs only after createChildPolicies, because the search walks the child
            // policies that call attaches. It happens only when the wrapper reports no name.
            if (modelContentWrapper.getName() == null) {
                findContentNameField("", policyAdapter, modelContentWrapper);   
            }
    
            return createProxyIfNeeded(modelType, policyAdapter);
        } finally {
            policyAdapter.unsetModelDomainCaller();
        }
    }

    /**
     * Depth-first search that builds a slash-separated path. For example, a child "body" holding a
     * child "title" whose input template is p.ContentName gives the name field "body/title". A
     * matching child is not descended into, and every match calls setNameField, so the last match
     * visited wins.
     */
    private void findContentNameField(String prefix, Policy policyAdapter,
            ModelContentWrapper modelContentWrapper) throws CMException {
        for (Object childName: policyAdapter.getChildPolicyNames()) {
            Policy childPolicy = policyAdapter.getChildPolicy((String)childName);

            if ("p.ContentName".equals(
                    childPolicy.getInputTemplate().getExternalId().getExternalId())) {
                modelContentWrapper.setNameField(prefix + childName);
            } else {
                findContentNameField(
                        prefix + childName + "/", childPolicy, modelContentWrapper);   
                
            }
        }
    }
    
    private Policy createChildPolicy(String childName, Content[] contents, InputTemplate inputTemplate,
                                     Policy parentPolicy, PolicyCMServer cmServer, ModelWrite parentModel, ModelType modelType,
                                     ModelWrite childModelInstance, ModelStore modelStore,
                                     ModelStoreGrouped modelStoreGroupedPrefixed)
            throws CMException
    {
        PolicyAdapterImpl policyAdapter = new PolicyAdapterImpl();
        
        setupPolicyAdapter(policyAdapter, childName, contents, inputTemplate, parentPolicy, cmServer, childModelInstance, modelStoreGroupedPrefixed);        
        
        // The child model is attached to its parent before recursing, so nested children hang off
        // a model that is already in the tree.
        parentModel.setChild(childName, childModelInstance);

        createChildPolicies(inputTemplate, cmServer, childModelInstance, modelType, modelStore, policyAdapter, contents,
                modelStoreGroupedPrefixed);

        return createProxyIfNeeded(modelType, policyAdapter);
    }

    private void setupPolicyAdapter(PolicyAdapter policyAdapter, String childName, Content[] contents,
                                    InputTemplate inputTemplate, Policy parentPolicy, PolicyCMServer cmServer,
                                    ModelWrite childModelInstance, ModelStoreGrouped modelStore)
    {
        policyAdapter.init(childName, contents, inputTemplate, parentPolicy, cmServer);
        policyAdapter.setModel(childModelInstance);
        policyAdapter.setModelStoreGrouped(modelStore);

        ModelDomain modelDomain = getModelDomain(cmServer);
        policyAdapter.setModelDomain(modelDomain);
    }

    /**
     * For each sub template reference, the reference metadata content gives the field name, and
     * the pair of metadata id and referred id loads the child input template policy. Each child is
     * added to policyAdapter in sub template order.
     */
    private void createChildPolicies(InputTemplate inputTemplate, PolicyCMServer cmServer, ModelWrite model,
                                            ModelType modelType, ModelStore modelStore, PolicyAdapterImpl policyAdapter,
                                            Content[] contents, ModelStoreGrouped modelStoreGroupedPrefixed)
            throws CMException
    {
        ContentList subTemplates = inputTemplate.getSubTemplates();
        
        for (ListIterator<?> i = subTemplates.getListIterator(); i.hasNext(); ) {
            ContentReference ref = (ContentReference)i.next();

            ContentId refId = ref.getReferenceMetaDataId();
            ContentId itId = ref.getReferredContentId();
            
            ContentRead content = cmServer.getContent(refId);
            InputTemplate inputTemplatePolicy = (InputTemplate)cmServer.getPolicy(new ContentId[] {refId, itId});
        
            String subFieldName = content.getName();

            Policy child;
            ModelType subFieldModelType = modelType.getAttributeType(subFieldName);
            
            // java.lang.String is the only basic type accepted; any other basic type raises
            // CMException.
            if (subFieldModelType.isBasic()) {
                String childTypeName = subFieldModelType.getName();
                
                if (!String.class.getName().equals(childTypeName)) {
                    throw new CMException("Don't know how to turn a " + childTypeName + " into a policy");
                }
                    
                PolicyAdapter childAdapter = new PolicyAdapterStringAttributeToSingleValued(subFieldName);
                
                // The string adapter gets the parent model itself, not a child model, because it
                // reads and writes the field as a named attribute of that model.
                setupPolicyAdapter(childAdapter, subFieldName, contents, inputTemplatePolicy, policyAdapter, cmServer, model, modelStoreGroupedPrefixed);
                
                child = childAdapter;
            } else {
                // An attribute value already present on the model is reused; only when it is null
                // is a new instance built on the plain store.
                ModelWrite subFieldModel = (ModelWrite)model.getAttribute(subFieldName);
                if (subFieldModel == null) {
                    subFieldModel = createModelInstance(subFieldModelType, modelStore);
                }
                
                child = createChildPolicy(subFieldName, contents, inputTemplatePolicy, policyAdapter,
                        cmServer, model, subFieldModelType, subFieldModel, modelStore, modelStoreGroupedPrefixed);
            }

            policyAdapter.addChild(child);
        }
    }

    /**
     * cmServer must also implement CmClientProvider, otherwise the cast throws ClassCastException.
     * Later calls return the cached domain whatever server is passed.
     */
    ModelDomain getModelDomain(PolicyCMServer cmServer)
    {
        if (modelDomain == null) {
            CmClient cmClient = ((CmClientProvider) cmServer).getCmClient();
            setModelDomain(cmClient.getPojoManager().getModelDomain());
        }

        return modelDomain;
    }
    
    void setModelDomain(ModelDomain domain)
    {
        modelDomain = domain;
    }
    
    /**
     * When public interfaces are declared, FallbackProxy is given those interfaces plus
     * PolicyAdapter, along with the adapter and the model's "_data" attribute. When they are null,
     * the adapter is returned unwrapped.
     */
    Policy createProxy(ModelTypePojo modelTypePojo, PolicyAdapter policyAdapter)
    {
        Class<?>[] publicInterfaces = modelTypePojo.getPublicInterfaces();
        
        if (publicInterfaces != null) {        
            List<Class<?>> implementedInterfaces = Arrays.asList(publicInterfaces);
            
            // Copying into a set drops a duplicate if PolicyAdapter is already among the public
            // interfaces.
            Set<Class<?>> requiredInterfaces = new HashSet<Class<?>>(implementedInterfaces);
            requiredInterfaces.add(PolicyAdapter.class);
            
            Policy policyProxy = (Policy)FallbackProxy.create(
                    requiredInterfaces.toArray(new Class[0]),
                    new Object[] { policyAdapter,  policyAdapter.getModel()
                            .getAttribute("_data") });

            return policyProxy;
        } else {
            return policyAdapter;
        }
    }

    /**
     * Only ModelTypePojo types can be proxied; any other type, including null, yields the bare
     * adapter.
     */
    Policy createProxyIfNeeded(ModelType modelType, PolicyAdapter policyAdapter)
    {
        if (modelType instanceof ModelTypePojo) {
            return createProxy((ModelTypePojo)modelType, policyAdapter);
        } else {
            return policyAdapter;
        }
    }
    
    /**
     * loadTree returns null when nothing is stored yet, and a fresh instance is then created from
     * modelType. Otherwise the loaded pojo is wrapped as a model. Reflection failures from loading
     * are rethrown as CMException.
     */
    Model createOrLoadModel(PolicyAdapterImpl policyAdapter, ModelType modelType, ModelStore modelStore)
        throws CMException
    {
        Model model;
        
        Object pojo;
        
        try {
            policyAdapter.setModelDomainCaller();
            pojo = policyAdapter.getPojoStoreUtil().loadTree(policyAdapter.getModelStoreGrouped(), modelDomain, null);
        } catch (InstantiationException e) {
            throw new CMException(e);
        } catch (IllegalAccessException e) {
            throw new CMException(e);
        } finally {
            policyAdapter.unsetModelDomainCaller();
        }
        
        if (pojo == null) {
            model = createModelInstance(modelType, modelStore);
        } else {
            model = new PojoAsModel(modelDomain, pojo);
        }

        policyAdapter.setModel(model);
        
        return model;
    }

    /**
     * Types that act as their own instance factory build the instance themselves; every other type
     * gets a generic ModelBase backed by modelStore. Any exception is wrapped with the type's
     * name.
     */
    ModelWrite createModelInstance(ModelType modelType, ModelStore modelStore)
            throws CMException
    {
        try
        {
            if (modelType instanceof ModelInstanceFactory) {
                return createModelInstance((ModelInstanceFactory)modelType);
            } else {
                return new ModelBase(modelDomain, modelType, modelStore);
            }
        }
        catch (Exception e)
        {
            throw new CMException("Failed to create model instance of: " + modelType.getName(), e);
        }
    }

    <T> ModelWrite createModelInstance(ModelInstanceFactory<T> factory)
        throws InstantiationException, IllegalAccessException
    {
        // Creates the raw instance first, then asks the same factory for a writable model view of
        // it.
        T i = factory.newInstance();
        return factory.newModelWrite(i);
    }
}
