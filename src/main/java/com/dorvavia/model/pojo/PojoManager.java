/*
 * Operations a pojo store offers: looking up types, resolving IDs, fetching pojos read-only or for
 * commit, and committing them to an existing or a new store. It also holds caller and
 * storage-context state, which ModelManagerOnPojoManager reads and writes through its getters and
 * setters.
 */
package com.dorvavia.model.pojo;

import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;

public interface PojoManager
{
    public ModelDomain getModelDomain();

    public ModelType getModelType(String name);

    public Object resolveId(Object id) throws Exception;

    public Object getPojo(Object id) throws Exception;

    public Object getCommittablePojo(Object id) throws Exception;

    /**
     * @return The committed pojo.
     */
    public Object commitPojo(Object pojo) throws Exception;

    /**
     * ModelManagerOnPojoManager calls only the three-argument variant.
     */
    public Object commitPojoInNewStore(Object pojo, Object storageContext) throws Exception;

    /**
     * Commits the supplied pojo in a new store.
     *
     * @param dataStoreContext Optional.
     */
    public Object commitPojoInNewStore(Object pojo, Object newIDPartOrNull, Object dataStoreContext) throws Exception;

    public Object getId(Object pojo);

    public ModelType getPojoType(Object pojo);

    public void setCaller(Object caller);

    public Object getCaller();

    public void setStorageContext(Object storageContext);

    public Object getStorageContext();
}
