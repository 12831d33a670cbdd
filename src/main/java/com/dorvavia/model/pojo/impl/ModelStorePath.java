/*
 * Presents a ModelStoreGrouped as a plain ModelStore by passing the current path as the group on
 * every attribute read, write, clear and name listing. Changing the path with setPath redirects
 * all later calls to another group of the same underlying store.
 */
package com.dorvavia.model.pojo.impl;

import com.dorvavia.model.ModelAttributeList;
import com.dorvavia.model.ModelStore;
import com.dorvavia.model.ModelStoreGrouped;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.storage.ModelStoreFile;

/**
 * Used to write to a sub form of a model store.
 */
public class ModelStorePath implements ModelStore, ModelAttributeList, ModelStoreFile
{
    ModelStoreGrouped _store;
    /**
     * Empty by default, so the store addresses the root group until setPath is called.
     */
    String _currentPath = "";
        
    public ModelStorePath(ModelStoreGrouped store)
    {
        _store = store;
    }
    
    /**
     * Shares the other instance's grouped store, so writes through either land in the same
     * storage, only under different paths.
     */
    public ModelStorePath(ModelStorePath store, String path)
    {
        this(store._store);
        setPath(path);        
    }
    
    public void setPath(String path)
    {
        _currentPath = path;        
    }
    
        
    @Override
    public Object getAttribute(ModelType modelType, String name,
            ModelType valueModelType)
    {
        return _store.getAttribute(modelType, _currentPath, name, valueModelType);
    }
    
    @Override
    public void setAttribute(ModelType modelType, String name, Object value,
            ModelType valueModelType)
    {
        _store.setAttribute(modelType, _currentPath, name, value, valueModelType);
    }
            
    @Override
    public void clear()
    {
        _store.clear(_currentPath);
    }

    @Override
    public boolean isChildStore()
    {
        return _store.isChildStore();
    }
    
    @Override
    public String[] getAttributeNames()
    {
        return _store.getAttributeNames(_currentPath);
    }

    /**
     * Unlike the other methods, the current path is not applied here. The grouped store must also
     * implement ModelStoreFile, otherwise the cast throws ClassCastException.
     */
    @Override
    public void addFile(String path)
    {
        ((ModelStoreFile)_store).addFile(path);
    }
}
