/*
 * Creates child instances for a model type's attributes and attaches each to the model under the
 * attribute's name. Only attributes that are non-static, non-basic and writable get a child, and
 * every child is created against the model's own store.
 */
package com.dorvavia.model.pojo.impl;

import com.dorvavia.model.ModelStore;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeFieldData;
import com.dorvavia.model.ModelTypeFieldDataProvider;
import com.dorvavia.model.ModelWrite;

import java.util.logging.Logger;

public class PojoModelTypeUtil {
    protected static final String CLASS = PojoModelTypeUtil.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Create instances of all attributes of type modelType, if they are not static.
     */
    public static void initAttributes(ModelType modelType, ModelWrite model, ModelStoreFactory factory)
    {
        ModelStore modelStore = model.getModelStore();
        // The model type itself serves as the provider of per-attribute field data.
        ModelTypeFieldDataProvider parent = modelType;

        String attributes[] = modelType.getAttributeNames();

        for (int i = 0; i < attributes.length; i++)
        {
            String attributeName = attributes[i];
            ModelTypeFieldData attribData;

            attribData = parent.getModelTypeFieldData(attributeName);

            if (!attribData.isStatic())
            {
                ModelType attributeType = attribData.getModelType();

                // Basic-typed attributes and read-only attributes are left unset.
                if (!attributeType.isBasic() && attribData.isWrite())
                {
                    ModelWrite child;

                    // Create child value
                    child = attributeType.newInstance(factory, attributeName, modelStore);

                    // Set child into model
                    model.setChild(attributeName, child);
                }
            }
        }
    }
}
