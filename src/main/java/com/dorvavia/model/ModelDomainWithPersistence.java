package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A ModelDomain that can store its ModelTypes.
 */
@PublicApi
public interface ModelDomainWithPersistence extends ModelDomainWithCaller
{
    public void persistModelType(ModelType modelType);
}
