/*
 * Declares a named registry of ModelTypes. Types are looked up by name (optionally added
 * automatically), created from bean classes or generic types, added directly, or built from a
 * describing model; instances use the domain's store factory.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Type;

/**
 * A named set of ModelTypes, with the store factory used for their instances.
 */
@PublicApi
public interface ModelDomain
{
    public String getName();

    public ModelType getModelType(String name);

    public ModelType getModelType(String name, boolean autoAddJavaTypes, boolean autoAddAllTypes);

    public String[] getModelTypeNames();

    public ModelType getOrCreateModelTypeBean(Class beanClass, boolean addAll);

    public ModelType getOrCreateModelTypeBean(Type genericType, boolean addAll);

    public void addModelType(ModelType modelType);

    public ModelStoreFactory getModelStoreFactory();

    public ModelType createModelTypeFromModel(Model modelTypeModel) throws Exception;
}
