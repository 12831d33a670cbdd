package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Creates the stores and models for new instances of a ModelType.
 */
@PublicApi
public interface ModelStoreFactory
{
    public ModelStore newModelStore(ModelType mt, String path, ModelStore parentStore);

    public ModelWrite newModelWrite(ModelType mt, ModelStore store, String path);
}
