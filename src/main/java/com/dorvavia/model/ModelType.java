/*
 * Describes one kind of model: whether it is basic, compound, array or reference, with the element
 * or referenced type, its attribute names and their types, and static attributes. It reads and
 * writes attribute values of a given Model, plain or inside a named group, and resolves paths from
 * a root model. It also creates new instances through a store factory and converts values to and
 * from strings.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Describes the attributes of a Model and reads and writes them through the model's store.
 */
@PublicApi
public interface ModelType extends ModelTypeFieldDataProvider
{
    public String getName();

    public ModelDomain getModelDomain();

    public boolean isBasic();

    public boolean isCompound();

    public boolean isArray();

    public ModelType getArrayType();

    public boolean isReference();

    public ModelType getReferenceType();

    public String[] getAttributeNames();

    public ModelType getAttributeType(String name);

    public Object getStaticAttribute(String name);

    public void setStaticAttribute(String name, Object value);

    public void setStrictType(boolean strictType);

    public Object getAttribute(Model m, String name);

    public Object getAttribute(Model m, String groupName, String name);

    public void setAttribute(Model m, String name, Object value);

    public void setAttribute(Model m, String groupName, String name, Object value);

    public Object parsePath(Model rootModel, String path);

    public ModelWrite newInstance(ModelStoreFactory modelStoreFactory);

    public ModelWrite newInstance(ModelStoreFactory modelStoreFactory, String name, ModelStore myStore);

    /**
     * Tells whether this type supports importFromString and exportToString.
     */
    public boolean hasStringExportImportSupport();

    public Object importFromString(String value);

    public String exportToString(Object value);

    public String toString(Object o);
}
