/*
 * Collects model stores in insertion order for retrieval by index, but cannot act as a store
 * itself. clear, getAttribute and setAttribute each throw a RuntimeException naming this object,
 * and isChildStore always returns false.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Vector;

@PublicApi
public class ModelStoreMerge implements ModelStore
{
    protected Vector _stores = new Vector();
    
    public void addModelStore(ModelStore ms)
    {
        _stores.add(ms);
    }
    
    public ModelStore getModelStore(int i)
    {
        return (ModelStore)_stores.get(i);
    }
    
    public void clear()
    {
        throw new RuntimeException (this + " cannot be operated on");
    }
    
    public Object getAttribute (ModelType mt, String name, ModelType toThisType)
    {
        throw new RuntimeException (this + " cannot be operated on");
    }

    public void setAttribute (ModelType mt, String name, Object value, ModelType toThisType)
    {
        throw new RuntimeException (this + " cannot be operated on");
    }

    public boolean isChildStore()
    {
        return false;
    }
    
}
