/*
 * Adapts a PojoManager to the ModelManager interface. Reads wrap the pojo the manager returns in a
 * PojoAsModel bound to this domain. Commits do the reverse: a PojoAsModel is unwrapped to its pojo
 * before delegating, and any other Model is passed through as is. Caller and storage context are
 * not kept here but forwarded to the pojo manager, so both sides see the same values.
 */
package com.dorvavia.model.pojo;

import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.ModelStoreFactoryGeneric;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.PojoAsModel;
import com.dorvavia.model.manager.ModelManager;

public class ModelManagerOnPojoManager implements ModelManager
{
    /**
     * Only createModel uses this, building each new instance from the requested model type.
     */
    final ModelStoreFactory _modelStoreFactory = new ModelStoreFactoryGeneric();
    final ModelDomain _domain;
    final PojoManager _pojoManager;

    public ModelManagerOnPojoManager(ModelDomain domain, PojoManager pojoManager)
    {
        _domain = domain;
        _pojoManager = pojoManager;
    }

    public ModelType getModelType(String name)
    {
        return _pojoManager.getModelType(name);
    }

    public ModelWrite getCommittableModel(Object id) throws Exception
    {
        return new PojoAsModel(_domain, _pojoManager.getCommittablePojo(id));
    }

    public Object commitModel(Model model) throws Exception
    {
        Object toCommit = model;

        // The pojo manager works on pojos, so the wrapper is removed; without this it would be
        // handed a PojoAsModel.
        if (model instanceof PojoAsModel) {
            toCommit = ((PojoAsModel) model).getPojo();
        }

        return _pojoManager.commitPojo(toCommit);
    }

    public Object commitModelInNewStore(Model model, Object storageContext) throws Exception
    {
        // Passes a null dataStoreContext, which PojoManager documents as optional.
        return commitModelInNewStore(model, storageContext, null);
    }

    public ModelWrite createModel(ModelType modelType)
    {
        return new PojoAsModel(_domain, modelType.newInstance(_modelStoreFactory));
    }

    public Model getModel(Object id) throws Exception
    {
        return new PojoAsModel(_domain, _pojoManager.getPojo(id));
    }

    public void setCaller(Object caller)
    {
        _pojoManager.setCaller(caller);
    }

    public Object getCaller()
    {
        return _pojoManager.getCaller();
    }

    public void setStorageContext(Object storageContext)
    {
        _pojoManager.setStorageContext(storageContext);
    }

    public Object getStorageContext()
    {
        return _pojoManager.getStorageContext();
    }

    public Object commitModelInNewStore(Model model, Object storageContext,
            Object dataStoreContext) throws Exception
    {
        Object toCommit = model;

        // Same unwrapping as commitModel, so a model from getModel or createModel reaches the pojo
        // manager as its pojo.
        if (model instanceof PojoAsModel) {
            toCommit = ((PojoAsModel) model).getPojo();
        }

        return _pojoManager.commitPojoInNewStore(toCommit, storageContext, dataStoreContext);
    }
}
