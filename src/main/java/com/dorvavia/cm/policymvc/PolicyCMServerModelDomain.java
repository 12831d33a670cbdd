/*
 * Builds Model trees for content policies and resolves model types from input templates. A
 * policy's model type is found through the external id of its input template; getModel(Policy,
 * ModelType) then walks that type, recursing into child policies for compound types, and the
 * result is kept in an LRU cache keyed by policy identity. Model types are loaded from CM on
 * demand and tagged with their input template's content id. They are reloaded when that id no
 * longer matches the server's translation of it, and an optional service model domain answers for
 * names that are still unresolved.
 */
package com.dorvavia.cm.policymvc;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyCacheSizeProvder;
import com.dorvavia.cm.templatemodel.impl.InputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.TemplateModelBuilder;
import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.common.collections.LRUCache;
import com.dorvavia.common.collections.LockReferencePool;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.BeanModel;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomainBase;
import com.dorvavia.model.ModelDomainWithCaller;
import com.dorvavia.model.ModelFactory;
import com.dorvavia.model.ModelStoreInBean;
import com.dorvavia.model.ModelStoreInMap;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeBean;
import com.dorvavia.model.ModelTypeCompound;
import com.dorvavia.model.ModelTypeMerge;
import com.dorvavia.model.ModelTypeUnion;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.manager.ModelProvider;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class PolicyCMServerModelDomain extends ModelDomainBase implements
        PolicyModelDomain, ModelProvider
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Static attribute key under which loadModelType stores the InputTemplateModel that a type was
     * built from.
     */
    public static final String TEMPLATE_DESCRITPION_ATTR = "templateModel";

    /**
     * Static attribute key holding the input template content id; getModelType reads it to decide
     * whether a type came from CM and may need reloading.
     */
    public static final String INPUT_TEMPLATE_ID_ATTR = "contentId";

    private static final int DEFAULT_CACHE_SIZE = 1024;

    PolicyCMServer cmServer;

    TemplateModelBuilder modelBuilder;

    /**
     * Maps input template external ids to the name of the model type built
     * for them, where the two differ.
     */
    private Map<String, String> _externalIdToModelTypeName = Collections
            .synchronizedMap(new HashMap<String, String>());

    /**
     * Null when caching is off; every read and write synchronizes on this instance.
     */
    LRUCache<CacheKey, Model> policyModelCache;

    /**
     * True exactly when policyModelCache was created, that is when the cache size given was
     * positive.
     */
    private final boolean cacheModels;

    /**
     * Supplies the object loadIfNeeded synchronizes on for a type name, so loading of any one type
     * name is serialized.
     */
    private final LockReferencePool<String> _mtNameLocks = new LockReferencePool<String>();

    /**
     * Fallback for type names neither registered nor loadable from CM; set at most once through
     * setUnderlyingDomain.
     */
    private ModelDomainWithCaller _serviceModelDomain = null;

    public PolicyCMServerModelDomain(PolicyCMServer cmServer, String name,
            boolean autoAddJavaTypes)
    {
        this(cmServer, name, autoAddJavaTypes, true);
    }

    public PolicyCMServerModelDomain(PolicyCMServer cmServer, String name,
            boolean autoAddJavaTypes, boolean cacheModels)
    {
        this(cmServer, name, autoAddJavaTypes,
                cacheModels ? DEFAULT_CACHE_SIZE : 0);
    }

    public PolicyCMServerModelDomain(PolicyCMServer cmServer,
            ModelFactory modelFactory, String name, boolean autoAddJavaTypes,
            boolean cacheModels)
    {
        this(cmServer, name, autoAddJavaTypes, cacheModels ? DEFAULT_CACHE_SIZE
                : 0);
    }

    public PolicyCMServerModelDomain(CmClient cmClient, String name)
    {
        this(cmClient.getPolicyCMServer(), name);
    }

    /**
     * Create a new PolicyCMServerModelDomain with model types for Java classes
     * automatically added, using the policy cache size of the server if it
     * provides one.
     */
    public PolicyCMServerModelDomain(PolicyCMServer cmServer, String name)
    {
        // Takes the server's policy cache size when the server provides one, so the model cache
        // matches it.
        this(cmServer, name, true,
                cmServer instanceof PolicyCacheSizeProvder ? ((PolicyCacheSizeProvder) cmServer)
                        .getPolicyCacheMaxSize()
                        : DEFAULT_CACHE_SIZE);
    }

    public PolicyCMServerModelDomain(PolicyCMServer cmServer, String name,
            boolean autoAddJavaTypes, int cacheSize)
    {
        super(name, autoAddJavaTypes);

        this.cmServer = cmServer;
        modelBuilder = new TemplateModelBuilder(cmServer);
        // A size of zero or below leaves the cache null and caching off; the boolean constructors
        // pass 0 for false.
        cacheModels = cacheSize > 0;
        if (cacheModels) {
            policyModelCache = new LRUCache<CacheKey, Model>(cacheSize);
        }
    }

    /** Sets the service model domain used as fall back for model types; may only be set once. */
    public void setUnderlyingDomain(ModelDomainWithCaller underlyingDomain) {
        // A second call throws even with the same domain, while a null argument leaves the slot
        // open for a later call.
        if (_serviceModelDomain == null) {
            _serviceModelDomain = underlyingDomain;
        } else {
            throw new IllegalStateException("Can't change underlying model domain");
        }
    }

    protected Model getCachedPolicyModel(Policy policy)
    {
        if (policyModelCache != null) {
            CacheKey key = new CacheKey(policy);

            synchronized (policyModelCache) {
                return policyModelCache.get(key);
            }
        } else {
            return null;
        }
    }

    protected void cachePolicyModel(Policy policy, Model model)
    {
        if (policyModelCache != null) {
            CacheKey key = new CacheKey(policy);

            synchronized (policyModelCache) {
                policyModelCache.put(key, model);
            }
        }
    }

    /**
     * Cache key that compares the wrapped policy by reference and hashes it with
     * System.identityHashCode. Two separately loaded policies for the same content therefore get
     * separate cache entries, and a lookup only hits for the very instance that was stored.
     */
    private static class CacheKey
    {
        private final Policy _policy;

        public CacheKey(Policy policy)
        {
            _policy = policy;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof CacheKey) {
                return _policy == ((CacheKey) obj)._policy;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode()
        {
            return System.identityHashCode(_policy);
        }

        @Override
        public String toString()
        {
            return _policy.getClass().getName() + "@"
                    + _policy.getContentId().getContentIdString();
        }
    }

    @Override
    public Model getModel(String externalId) throws CMException
    {
        // The string is wrapped as an ExternalContentId and resolved through the server like any
        // other content id.
        return getModel(new ExternalContentId(externalId));
    }

    @Override
    public Model getModel(ContentId contentId) throws CMException
    {
        Policy policy = cmServer.getPolicy(contentId);
                
        return getModel(policy);
    }

    @Override
    public Model  getModel(Policy policy) throws CMException
    {
        Model model = null;
        
        // The cache is consulted and filled only when caching is on; on a miss the model is built
        // from scratch.
        if(cacheModels) {
            model = getCachedPolicyModel(policy);
        }
                
        if(model == null) {
            // The built model is given the policy's content id as its id before it is cached. This
            // requires getRealModel to return a ModelWrite.
            model = getRealModel(policy);
            ((ModelWrite) model).setId(policy.getContentId());

            if(cacheModels) {
                cachePolicyModel(policy, model);
            }
        }
        
        return model;
    }
    

    protected Model getRealModel(Policy policy) throws CMException
    {
        // The type is chosen by the external id of the policy's input template, so policies
        // sharing a template share a model type.
        ExternalContentId id = policy.getInputTemplate().getExternalId();
        ModelType modelType = getModelTypeByExternalId(id);
        
        Model model = getModel(policy, modelType);
                
        return model;
    }

    @Override
    public Model getModel(Policy policy, ModelType modelType) throws CMException
    {
        Model model = null;

        // A ModelPolicy builds its own model whatever the type; otherwise the first matching kind
        // of type decides, and a type of none of these kinds yields null.
        if (policy instanceof ModelPolicy) {
            model = getModel((ModelPolicy) policy, modelType);
        } else if (modelType instanceof ModelTypeUnion) {
            model = mergeModels(policy, (ModelTypeUnion) modelType);
        } else if (modelType instanceof ModelTypeMerge) {
            model = mergeModels(policy, (ModelTypeMerge) modelType);
        } else if (modelType instanceof ModelTypeBean) {
            model = getModel(policy, (ModelTypeBean) modelType);
        } else if (modelType instanceof ModelTypeCompound) {
            model = getModel(policy, (ModelTypeCompound) modelType);
        }

        return model;
    }

    /**
     * For bean types the policy itself serves as the bean behind the model.
     */
    Model getModel(Policy policy, ModelTypeBean modelType)
    {
        return new BeanModel(this, modelType, new ModelStoreInBean(policy));
    }

    public Model getModel(ModelPolicy policy, ModelType modelType)
            throws CMException
    {
        Model model = policy.getModel(this, modelType, null, null);

        return model;
    }

    Model mergeModels(Policy policy, ModelTypeUnion modelType)
            throws CMException
    {
        // Builds one model per member type from the same policy, and the union type combines the
        // array; for example, a union of two types builds two models and merges them.
        List<ModelType> modelTypes = modelType.getModelTypes();
        Model[] models = new Model[modelTypes.size()];
        for (int i = 0; i < modelTypes.size(); i++) {
            ModelType mt = modelTypes.get(i);
            models[i] = getModel(policy, mt);
        }
        return modelType.merge(models);
    }

    Model mergeModels(Policy policy, ModelTypeMerge modelType)
            throws CMException
    {
        // Unlike a union, a merge type keeps each member's model as a separate child named by its
        // index. With three member types the children are "0", "1" and "2".
        ModelStoreInMap ms = new ModelStoreInMap();
        ModelBase model = new ModelBase(this, modelType, ms);
        List<ModelType> modelTypes = modelType.getModelTypes();
        for (int i = 0; i < modelTypes.size(); i++) {
            ModelType mt = modelTypes.get(i);
            Model m = getModel(policy, mt);
            model.setChild(Integer.toString(i), m);
        }
        return model;
    }

    Model getModel(Policy policy, ModelTypeCompound modelType)
            throws CMException
    {
        // A missing child policy yields null here, so an absent attribute becomes a null child of
        // its parent.
        if(policy == null) return null;
        
        ModelStoreInMap ms = new ModelStoreInMap();
        ModelBase m = new ModelBase(this, modelType, ms);
        String[] names = modelType.getAttributeNames();
        for (int i = 0; i < names.length; i++) {
            ModelType mt = modelType.getAttributeType(names[i]);
            // Each attribute is read from the child policy of the same name, recursing with that
            // attribute's declared type.
            Policy childPolicy = policy.getChildPolicy(names[i]);
            Model childModel = getModel(childPolicy, mt);
            m.setChild(names[i], childModel);
        }
        
        return m;
    }

    @Override
    public ModelType getModelTypeByExternalId(ExternalContentId inputTemplateId)
    {
        String name = inputTemplateId.getExternalId();
               
        // When loadModelType got a type whose name differs from the requested one, the recorded
        // alias redirects the lookup to the registered name.
        String alias = _externalIdToModelTypeName.get(name);
        if(alias != null) {
            name = alias;
        }
        ModelType mt = getModelType(name);
        
        return mt;
    }

    TemplateModelBuilder getModelBuilder()
    {
        return modelBuilder;
    }

    public ModelType loadModelType(String name, ContentId inputTemplateId)
    {
        ModelType mt = null;
        try {
            // Without a server nothing is loaded and null is returned.
            if (cmServer != null) {
                InputTemplate it = (InputTemplate) cmServer
                        .getContent(inputTemplateId);
                TemplateModelBuilder modelBuilder = getModelBuilder();
                InputTemplateModel templateModel = modelBuilder
                        .getInputTemplateModel(it);
                mt = PolicyModelTypeUtil.getModelType(this, templateModel);
                // Note that the type we get back may not be the type we ask
                // for, so the requested name is remembered as an alias.
                if (!name.equals(mt.getName())) {
                    _externalIdToModelTypeName.put(name, mt.getName());
                }

                // These attributes let getModelType later compare the stored content id with the
                // server's current one, and let callers reach the template description.
                mt.setStaticAttribute(INPUT_TEMPLATE_ID_ATTR, it
                        .getContentId());
                mt.setStaticAttribute(TEMPLATE_DESCRITPION_ATTR,
                        templateModel);

                addModelType(mt);
            }
        }
        catch (ContentOperationFailedException cofe) {
            // The content no longer exists or the id might be wrong.
            // External ids are only logged at fine level.
            Level level = inputTemplateId instanceof ExternalContentId ? Level.FINE : Level.WARNING;
            LOG.log(level, "ContentOperationFailed, could not get model type " +
                    "with name: '" + name + "', content: " + inputTemplateId + ".", cofe);
        }
        catch (Exception e) {
            // Any other failure is also logged rather than thrown. The returned value is null if
            // the failure came before the type was built.
            LOG.log(Level.WARNING, "Could not get model type with name: " + name + "', content: " + inputTemplateId + ".", e);
        }
        return mt;
    }

    /**
     * Returns a newly loaded type when the type has no stored template id, or when that id differs
     * from the server's translation of it. It returns null when nothing needs loading or the
     * translation fails. With no id, the name itself is used as an external id.
     */
    ModelType loadIfNeeded(String name, VersionedContentId id)
    {
        try {
            // Check if changed:
            ModelType loaded = null;
            ContentId contentId, realId;
            if (id != null) {
                contentId = new ContentId(id);
                // The server resolves the stored id to its current form; if that equals the stored
                // id, the type is up to date and null is returned.
                realId = cmServer.translateSymbolicContentId(contentId);
            } else {
                realId = new ExternalContentId(name);
            }
            if (id == null || !id.equals(realId)) {
                // Changed
                if (_mtNameLocks != null) {
                    // Under the per-name lock the registry is checked again, so a type another
                    // thread has just loaded for realId is reused instead of being fetched twice.
                    Object lock = _mtNameLocks.get(name);

                    synchronized (lock) {
                        ModelType fromCache = raw_getModelType(name);
                        if (fromCache != null && realId.equals(fromCache.getStaticAttribute(INPUT_TEMPLATE_ID_ATTR))) {
                            loaded = fromCache;
                        }
                        else {
                            loaded = loadModelType(name, realId);
                        }
                    }
                }
            }
            return loaded;
        }
        catch (CMException cme) {
            // A failed translation is logged, and the caller keeps whatever type it had.
            LOG.log(Level.WARNING, "Could not get model type", cme);
        }
        return null;
    }

    /**
     * Runs the base lookup with the given flags, then applies the same reload and fallback steps
     * as getModelType(name).
     */
    @Override
    public ModelType getModelType(String name, boolean autoAddJavaTypes,
            boolean autoAddAllTypes) throws IllegalArgumentException
    {
        return getModelType(
                super.getModelType(name, autoAddJavaTypes, autoAddAllTypes),
                name);
    }

    @Override
    public ModelType getModelType(String name)
    {
        // Also reloads the model type if its input template has changed in CM.
        return getModelType(raw_getModelType(name), name);
    }

    /**
     * Plain registry lookup with the domain's own flags and no reload check, so that its use
     * inside loadIfNeeded does not trigger another reload.
     */
    private ModelType raw_getModelType(String name)
    {
        return super.getModelType(name, _autoAddJavaTypes, _autoAddAllTypes);
    }

    private ModelType getModelType(ModelType result, String name)
    {
        VersionedContentId id = null;
        if (result != null) {
            id = (VersionedContentId) result
                    .getStaticAttribute(INPUT_TEMPLATE_ID_ATTR);
        }
        // Only a missing type, or one built from a template, is checked; a type registered without
        // a template id is returned as is.
        if (result == null || id != null) {
            ModelType tmp = loadIfNeeded(name, id);
            // Null from loadIfNeeded means unchanged or failed, so the earlier result is kept.
            if (tmp != null) {
                result = tmp;
            }
        }
        
        if (result == null && _serviceModelDomain != null) {
            // The current CM caller is converted and set on the service domain for the lookup,
            // then cleared in finally so it does not stay on that domain.
            _serviceModelDomain.setCaller(ServiceUtil.convertCaller(cmServer.getCurrentCaller()));            
            try {
                result = _serviceModelDomain.getModelType(name);
            } catch (CMSServiceUnavailableException e) {
                // An unavailable service only means the type is reported as missing.
                LOG.log(Level.FINE, "Service unavailable, could not get model type " +
                        "with name: '" + name + "'.", e);
                result = null;
            } finally {
                _serviceModelDomain.setCaller(null);
            }
        }

        return result;
        
    }
    
    /**
     * State information used for global model instantiation.
     */
    public static class ModelBuilderState
    {
        /**
         * Stack of attribute names; pushes and pops must pair up.
         */
        private List<String> attributePath = new ArrayList<String>();

        private Model topModel;

        public ModelBuilderState(PolicyCMServerModelDomain policyCMServerModelDomain)
        {
        }

        public String getPath()
        {
            // Joins the names with dots; for example, after pushing "body" and "text" the path is
            // "body.text", and an empty stack gives "".
            StringBuffer buffer = new StringBuffer();
            Iterator<String> iter = attributePath.iterator();
            while (iter.hasNext()) {
                buffer.append(iter.next());
                if (iter.hasNext()) {
                    buffer.append('.');
                }
            }
            return buffer.toString();
        }

        public void pushAttributeName(String attributeName)
        {
            attributePath.add(attributeName);
        }

        public Model getTopModel()
        {
            return topModel;
        }

        protected void setTopModel(Model model)
        {
            topModel = model;
        }

        public void popAttributeName()
        {
            // Must follow a matching push; on an empty path remove(-1) throws
            // IndexOutOfBoundsException.
            attributePath.remove(attributePath.size() - 1);
        }

        public void putGlobalModelBuilder(
                GlobalModelBuilder globalModelBuilder, Model localModel)
        {
        }

        public void populateGlobalModel(ModelWrite globalModel)
        {
        }
    }

    /**
     * The overloads taking a global model or a builder state resolve the model exactly as the
     * shorter forms do, including use of the model cache.
     */
    public Model getModel(String externalId, ModelWrite globalModel)
            throws CMException
    {
        return getModel(externalId);
    }

    public Model getModel(ContentId contentId, ModelWrite globalModel)
            throws CMException
    {
        return getModel(contentId);
    }

    public Model getModel(Policy policy, ModelWrite globalModel)
            throws CMException
    {
        return getModel(policy);
    }

    public Model getModel(Policy policy, ModelWrite globalModel,
            ModelBuilderState state) throws CMException
    {
        return getModel(policy);
    }

    public Model getModel(Policy policy, ModelType modelType,
            ModelWrite globalModel) throws CMException
    {
        return getModel(policy, modelType);
    }

    public Model getModel(ModelPolicy policy, ModelType modelType,
            ModelWrite globalModel) throws CMException
    {
        return getModel(policy, modelType);
    }

    public Model getModel(Policy policy, ModelType modelType,
            ModelWrite globalModel, ModelBuilderState state)
            throws CMException
    {
        return getModel(policy, modelType);
    }

    /**
     * The single argument is either a Policy, a ContentId or a String holding
     * an external id.
     * 
     * @return The Model for the content, or null for any other kind of id.
     */
    @Override
    public Model getModel(Object id) throws Exception
    {
        if (id instanceof Policy) {
            return getModel((Policy) id);
        } else if (id instanceof ContentId) {
            return getModel((ContentId) id);
        } else if (id instanceof String) {
            return getModel((String) id);
        } else
            return null;
    }
    
    /**
     * @return the statistics of the {@link #policyModelCache}, or
     * <code>null</code> if models are not cached.
     */
    public CollectionStatistics getCacheStatistics()
    {
        if (policyModelCache != null) {
            return policyModelCache.getStatistics();
        }
        return null;
    }


}
