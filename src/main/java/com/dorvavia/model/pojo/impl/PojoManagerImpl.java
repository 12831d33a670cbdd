/*
 * Binds a PojoManagerInternal to a per-thread caller and storage context. Each lookup and commit
 * forwards the current thread's storage context and caller, so callers only need to set them once
 * per thread. When no storage context is set, or it is set to null, the internal manager's default
 * is used. Setting a caller also passes it to the model domain when that domain accepts one.
 */
package com.dorvavia.model.pojo.impl;

import com.dorvavia.common.lang.DisposableThreadLocal;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelDomainWithCaller;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.pojo.PojoManager;

public class PojoManagerImpl implements PojoManager {
    private PojoManagerInternal pojoManagerInternal;
    /**
     * Thread-local, so concurrent threads using one instance each see only the caller and context
     * they set themselves.
     */
    private DisposableThreadLocal<Object> localCaller;
    private DisposableThreadLocal<Object> localStorageContext;

    public PojoManagerImpl(PojoManagerInternal pojoManagerInternal) {
        this.pojoManagerInternal = pojoManagerInternal;

        this.localCaller = new DisposableThreadLocal<Object>();
        this.localStorageContext = new DisposableThreadLocal<Object>();
    }

    @Override
    public ModelDomain getModelDomain() {
        return pojoManagerInternal.getModelDomain();
    }

    @Override
    public ModelType getModelType(String modelTypeId) {
        return pojoManagerInternal.getModelType(modelTypeId);
    }

    @Override
    public Object resolveId(Object id) throws Exception {
        return pojoManagerInternal.resolveId(id, getStorageContext(), getCaller());
    }

    @Override
    public Object getPojo(Object id) throws Exception {
        return pojoManagerInternal.getPojo(id, getStorageContext(), getCaller());
    }

    @Override
    public Object getCommittablePojo(Object id) throws Exception {
        return pojoManagerInternal.getCommittablePojo(id, getStorageContext(), getCaller());
    }

    @Override
    public Object commitPojo(Object pojo) throws Exception {
        return pojoManagerInternal.commitPojo(pojo, getStorageContext(), getCaller());
    }

    @Override
    public Object commitPojoInNewStore(Object pojo, Object storageContext) throws Exception {
        // Passes a null content context and lets the three-argument version choose the storage
        // context.
        return commitPojoInNewStore(pojo, storageContext, null);
    }
    
    @Override
    public Object commitPojoInNewStore(Object pojo, Object storageContext, Object dataStoreContext) throws Exception {
        // An explicit storage context takes precedence; with null, the thread's context or the
        // default is used.
        return pojoManagerInternal.commitPojoInNewStore(pojo, storageContext != null ? storageContext : getStorageContext(), dataStoreContext, getCaller());
    }

    @Override
    public Object getId(Object pojo) {
        return pojoManagerInternal.getId(pojo);
    }

    @Override
    public ModelType getPojoType(Object pojo) {
        return pojoManagerInternal.getPojoType(pojo);
    }

    @Override
    public Object getCaller() {
        return localCaller.get();
    }

    @Override
    public void setCaller(Object caller) {
        localCaller.set(caller);

        ModelDomain modelDomain = pojoManagerInternal.getModelDomain();

        // Only domains implementing ModelDomainWithCaller receive the caller; for other domains
        // only the thread-local value changes.
        if (modelDomain instanceof ModelDomainWithCaller) {
            ((ModelDomainWithCaller) modelDomain).setCaller(caller);
        }
    }

    @Override
    public Object getStorageContext() {
        Object ctx = localStorageContext.get();
        if (ctx == null) {
            ctx = pojoManagerInternal.getDefaultStorageContext();
        }
        return ctx;
    }

    @Override
    public void setStorageContext(Object storageContext) {
        localStorageContext.set(storageContext);
    }
}
