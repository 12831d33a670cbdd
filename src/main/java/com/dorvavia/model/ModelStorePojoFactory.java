/*
 * Wraps the domain's own store factory and has it create every store and ModelWrite. Each created
 * store that implements HasModelStoreTransform gets the one ModelStorePojoTransform built at
 * construction. Other stores and all ModelWrite objects are returned unchanged.
 */
package com.dorvavia.model;

public class ModelStorePojoFactory implements ModelStoreFactory {
    private final ModelStoreTransform transform;
    private final ModelDomain domain;

    public ModelStorePojoFactory (ModelDomain domain) {
        this.domain = domain;
        this.transform = new ModelStorePojoTransform(domain);
    }

    public ModelStore newModelStore(ModelType mt, String name, ModelStore parent) {
        ModelStore ms = domain.getModelStoreFactory().newModelStore(mt, name, parent);

        if (ms instanceof HasModelStoreTransform) {
            ((HasModelStoreTransform) ms).setModelStoreTransform(transform);
        }

        return ms;
    }

    public ModelWrite newModelWrite (ModelType mt, ModelStore ms, String name) {
        return domain.getModelStoreFactory().newModelWrite(mt, ms, name);
    }
}
