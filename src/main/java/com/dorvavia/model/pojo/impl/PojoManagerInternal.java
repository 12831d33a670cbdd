/*
 * Contract that PojoManagerImpl delegates to, in which every resolve, lookup and commit receives
 * its storage context and caller as arguments instead of reading thread state.
 * getDefaultStorageContext supplies the context used when a thread has none set.
 */
package com.dorvavia.model.pojo.impl;

import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;

/**
 * An interface for internal use in PojoManagerImpl.
 *
 */
public interface PojoManagerInternal {
    ModelDomain getModelDomain();
    ModelType getModelType( String modelTypeId );
    Object resolveId(Object id, Object storageContext, Object resolverContext) throws Exception;
    Object getPojo(Object id, Object preferredStorageContext, Object caller) throws Exception;
    Object getCommittablePojo(Object id, Object preferredStorageContext, Object caller) throws Exception;
    Object commitPojo(Object pojo, Object preferredStorageContext, Object caller) throws Exception;
    /**
     * The only operation here that takes a content context alongside the storage context.
     */
    Object commitPojoInNewStore(Object pojo, Object storageContext, Object contentContext, Object caller) throws Exception;
    Object getId(Object pojo);
    ModelType getPojoType(Object pojo);
    Object getDefaultStorageContext();
}
