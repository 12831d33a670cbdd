package com.dorvavia.cm.app.search.categorization.model;

import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStore;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.ModelType;

/**
 * ModelBase that can have it's model store replaced. Normally, operations don't
 * work well if the model store changes, and you should only use this class if
 * you know exactly what you're doing.
 */
@SuppressWarnings("serial")
public class ModelWithReplacableModelStore extends ModelBase {
    public ModelWithReplacableModelStore(ModelDomain domain, ModelType mt,
            ModelStoreFactory factory) {
        // The factory's store is created with null for both extra arguments.
        super(domain, mt, factory.newModelStore(mt, null, null));
    }

    public ModelWithReplacableModelStore(ModelDomain domain, ModelType mt,
            com.dorvavia.model.ModelStore modelStore) {
        super(domain, mt, modelStore);
    }

    /**
     * Replacing the store is how writes reach the immutable Categorization and Dimension beans.
     * Each write installs a new store over a freshly built bean.
     */
    public void setModelStore(ModelStore ms) {
        _modelStore = ms;
    }
}
