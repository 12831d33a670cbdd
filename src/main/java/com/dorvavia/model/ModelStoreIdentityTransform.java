/*
 * Passes values into and out of a store unchanged.
 */
package com.dorvavia.model;

public class ModelStoreIdentityTransform implements ModelStoreTransform
{
    public Object toStore(Object o) {
        return o;
    }

    public Object fromStore(ModelType mt, Object o) {
        return o;
    }
}
