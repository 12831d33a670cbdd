/*
 * Contract for converting between a POJO tree and a ModelStore. storeTree and loadTree work on a
 * whole grouped store, the AtPath variants work on a subtree at a path, and buildPath joins a
 * parent path with a child name. The Context type is opaque here and passed through to every call;
 * PojoManagerInternalImpl passes null for it.
 */
package com.dorvavia.model.pojo.impl;

import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStore;
import com.dorvavia.model.ModelStoreGrouped;
import com.dorvavia.model.ModelType;

/**
 * This interface is implemented by a class that knows how to walk a POJO tree
 * and write to or read from a ModelStore.
 */
public interface PojoStoreUtil<Context>
{
    String buildPath(String parent, String name);

    Model storeTree(Object pojo, ModelStoreGrouped modelStore, ModelDomain domain,
                  Context context);

    Object loadTree(ModelStoreGrouped modelStore, ModelDomain domain,
                  Context context) throws InstantiationException,
                                          IllegalAccessException;
    /**
     * Receives a PojoStoreUtil as a parameter in addition to the one it is called on.
     */
    Model storeTreeAtPath(Object pojo,
                              String path,
                              ModelStoreGrouped modelStore,
                              ModelDomain domain,
                              PojoStoreUtil<Context> storeUtil,
                              Context context);
    /**
     * Reads through a ModelStorePath rather than a store, and receives the expected ModelType of
     * the subtree.
     */
    Object loadTreeAtPath(String path,
                          ModelStorePath modelStorePath,
                          ModelDomain domain,
                          PojoStoreUtil<Context> storeUtil,
                          ModelType modelType,
                          Context context)
        throws InstantiationException, IllegalAccessException;

    /**
     * Takes a plain ModelStore rather than the grouped store used by the tree methods.
     */
    ModelType getTypeOfStoredModel(String path, ModelStore modelStore,
            ModelDomain domain);
}
