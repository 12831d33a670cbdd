package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A ModelType that keeps ModelTypeFieldData for its attributes.
 */
@PublicApi
public interface ModelTypeFieldDataProvider
{
    public ModelTypeFieldData getModelTypeFieldData(String name);
}
