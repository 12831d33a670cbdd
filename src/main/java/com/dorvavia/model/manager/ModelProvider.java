package com.dorvavia.model.manager;

import com.dorvavia.model.Model;
import com.dorvavia.model.ModelType;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Looks up ModelTypes by name and Models by id.
 */
@PublicApi
public interface ModelProvider
{
    public ModelType getModelType(String name);

    public Model getModel(Object id) throws Exception;
}
