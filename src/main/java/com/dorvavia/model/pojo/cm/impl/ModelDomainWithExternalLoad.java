/*
 * Base model domain that resolves a bean type by class in three steps. It checks its known types,
 * then asks an external loader, and only then creates a new type.
 */
package com.dorvavia.model.pojo.cm.impl;

import com.dorvavia.model.ModelDomainBase;
import com.dorvavia.model.ModelType;

public class ModelDomainWithExternalLoad extends ModelDomainBase
{
    private ModelTypeLoader loader;
                                                                                    
    public ModelDomainWithExternalLoad(String name, boolean autoAddJavaTypes)
    {
        super(name, autoAddJavaTypes);
    }
    
    /**
     * Must be called before getOrCreateModelTypeBean, which dereferences the loader without a null
     * check.
     */
    public void setLoader(ModelTypeLoader loader)
    {
        this.loader = loader;
    }

    public ModelType getOrCreateModelTypeBean(Class c, boolean createMissingTypes)
    {
        // Known type first, then the external loader, then create a new one
        ModelType ret = getModelType(c.getName());
        if (ret != null)
            return ret;

        ret = loader.loadModelType(c.getName());
        if (ret != null)
            return ret;

        return super.getOrCreateModelTypeBean(c, createMissingTypes);
    }

    /**
     * Callback that returns null when no type of the given name can be loaded.
     */
    public static interface ModelTypeLoader
    {
        ModelType loadModelType(String typeName);
    }
}
