/*
 * Extends lookup by name and id with writable access. A model can be fetched for change by id or
 * created from a type, then committed with commitModel or with commitModelInNewStore. The latter
 * takes a storage context and optionally a data store context. Caller and storage context are kept
 * as settable properties.
 */
package com.dorvavia.model.manager;

import com.dorvavia.model.Model;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Creates, reads and commits Models on behalf of a caller.
 */
@PublicApi
public interface ModelManager extends ModelProvider
{
    public ModelWrite getCommittableModel(Object id) throws Exception;

    public Object commitModel(Model model) throws Exception;

    public Object commitModelInNewStore(Model model, Object storageContext) throws Exception;

    public Object commitModelInNewStore(Model model, Object storageContext, Object dataStoreContext)
        throws Exception;

    public ModelWrite createModel(ModelType modelType);

    public void setCaller(Object caller);

    public Object getCaller();

    public void setStorageContext(Object storageContext);

    public Object getStorageContext();
}
