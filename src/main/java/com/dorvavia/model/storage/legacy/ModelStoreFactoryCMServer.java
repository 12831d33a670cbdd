package com.dorvavia.model.storage.legacy;

import com.dorvavia.cm.client.Content;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelStore;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.ModelStoreInVector;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelWrite;

/**
 * Picks a model store by model type. Arrays get a vector store. Compound types get a
 * content-backed store that shares the parent's Content under a named group. Basic, reference and
 * any other types get null. Writes are always wrapped in a ModelBase over the given store.
 */
public class ModelStoreFactoryCMServer implements ModelStoreFactory
{
    public ModelStore newModelStore(ModelType type, String group,
                                    ModelStore parent)
    {
        if (type.isBasic()) {
            return null;
        } else if (type.isArray()) {
            return new ModelStoreInVector();
        } else if (type.isReference()) {
            return null;
        } else if (type.isCompound()) {
            // A compound store with no group name uses the "root" group.
            if (group == null) {
                group = "root";
            }

            // The parent must be a ModelStoreInContent, or the cast below throws
            // ClassCastException.
            if (parent == null) {
                throw new RuntimeException("can't create Content for store");
            }

            Content c =
                ((ModelStoreInContent)parent).getContentData();

            ModelStoreInContent ret = new ModelStoreInContent(c, group);
            parent = ret;
            return ret;
        } else {
            return null;
        }
    }

    public ModelWrite newModelWrite(ModelType type, ModelStore store,
                                    String group)
    {
        return new ModelBase(type, store);
    }

}
