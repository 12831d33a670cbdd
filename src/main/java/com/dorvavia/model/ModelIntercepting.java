package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Use this to extend with extra logic, such as lazy loading.
 */
@PublicApi
public class ModelIntercepting implements ModelWrite
{
    /**
     * Set by the constructor, or taken from the wrapped Model when none is given.
     */
    protected ModelDomain _modelDomain;
    
    /**
     * May be null, as in ModelLazyEval before its first fetch; every delegating call except
     * getModelDomain then throws NullPointerException.
     */
    protected Model _model; 
    
    /**
     * Create ModelIntercepting above a Model. Calls are passed on to the
     * wrapped Model; write calls require it to be a ModelWrite.
     *
     * See ModelLazyEval.
     */
    public ModelIntercepting(Model m)
    {
        this(m, null);
    }
    
    public ModelIntercepting(Model m, ModelDomain md)
    {
        _model = m;
        _modelDomain = md;
        // Resolved once here from the wrapped Model, or left null when that is null too; a later
        // change of _model does not update it.
        if (_modelDomain == null) {
            _modelDomain = getModelDomain();
        }
    }
    
    /**
     * General toString.
     */
    public String toString()
    {
        return getClass().getName() +"-on-"+ (_model != null ? _model.toString() : "NULL" );
    }

    /**
        Identifier of the underlying Model.
    */
    @Override
    public Object getId() {
        return _model.getId();
    }
    
    @Override
    public void setId(Object id) {
        // Writes are passed on only when the wrapped Model is a ModelWrite; otherwise they throw
        // UnsupportedOperationException.
        if (_model instanceof ModelWrite) {
            ((ModelWrite) _model).setId(id);
        } else {
            throw new UnsupportedOperationException("Model is not ModelWrite");
        }
    }

    /**
    Path of the underlying Model.
    */
    @Override
    public String getPath() {
        return _model.getPath();
    }
    @Override
    public void setPath(String path) {
        if (_model instanceof ModelWrite) {
            ((ModelWrite) _model).setPath(path);
        } else {
            throw new UnsupportedOperationException("Model is not ModelWrite");
        }
    }

    /**
    Returns all available attributes.
    */
    @Override
    public String[] getAttributeNames() {
        return _model.getAttributeNames();
    }
    
    /**
        Get attribute with given local name.
    */
    @Override
    public Object getAttribute(String name) {
        return _model.getAttribute(name);
    }
    /**
        Set attribute with given local name.
    */
    @Override
    public void setAttribute(String name, Object v) {
        if (_model instanceof ModelWrite) {
            ((ModelWrite) _model).setAttribute(name, v);
        } else {
            throw new UnsupportedOperationException("Model is not ModelWrite");
        }
    }

    /**
    Gets the ModelType of this Model.
    */
    @Override
    public ModelType getModelType() {
        return _model.getModelType();
    }

    /**
    The given domain if set, otherwise the domain of the underlying Model.
    */
    @Override
    public ModelDomain getModelDomain() {
        if (_modelDomain != null) {
            return _modelDomain;
        }
        if (_model != null) {
            return _model.getModelDomain();
        }
    	return null;
    }
    
    @Override
    public void setModelType(ModelType mt) {
    	// Unlike the other setters, this one throws a plain RuntimeException when the wrapped
    	// Model is not a ModelWrite.
    	if (_model instanceof ModelWrite) {
            ((ModelWrite) _model).setModelType(mt);
        } else {
        	throw new RuntimeException("underlying Model in not ModelWrite");
        }
    }
    
    /**
    Persister of this type of Model.
    */
    @Override
    public ModelStore getModelStore() {
        return _model.getModelStore();
    }

    /**
    Get named child of the underlying Model.
    */
    @Override
    public Object getChild(String name)
    {
        return _model.getChild(name);
    }
    /**
    Get named child Model of the underlying Model.
    */
    @Override
    public Model getModel(String name)
    {
        return _model.getModel(name);
    }
    
    /** 
     * Sets the named child on the underlying Model.
     */
    @Override
    public void setChild(String name, Object child)
    {
        if (_model instanceof ModelWrite) {
            ((ModelWrite) _model).setChild(name, child);
        } else {
            throw new UnsupportedOperationException("Model is not ModelWrite");
        }
    }
    

}
