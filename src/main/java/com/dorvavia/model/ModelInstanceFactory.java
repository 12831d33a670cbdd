package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A ModelType that creates plain Java instances and models on them.
 */
@PublicApi
public interface ModelInstanceFactory<T>
{
    public T newInstance() throws InstantiationException, IllegalAccessException;

    public ModelWrite newModelWrite(T instance);
}
