package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A class that handles transformations between store values and model values
 * for a ModelStore. 
 */
@PublicApi
public interface ModelStoreTransform {

    /**
     * Converts a model-side value into the form kept in the store.
     */
    public Object toStore(Object modelValue);
    
    /**
     * Converts a stored value back, with mt as the expected model type.
     */
    public Object fromStore(ModelType mt, Object storeValue);

}
