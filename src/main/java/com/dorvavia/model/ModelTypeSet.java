/*
 * Collection model type whose new instances are empty HashSets, and which exposes an existing set
 * as a ModelBase backed by ModelStoreInSet.
 */
package com.dorvavia.model;

import java.util.HashSet;
import java.util.Set;

public class ModelTypeSet<V> extends ModelTypeCollection implements ModelInstanceFactory<Set<V>> {
    public ModelTypeSet(ModelDomain domain, String name) {
        super(domain, name);
    }

    public ModelTypeSet(ModelDomain domain, String typeName, ModelType arrayType) {
        super(domain, typeName, arrayType);
    }

    @Override
    public Set<V> newInstance() throws InstantiationException, IllegalAccessException {
        return new HashSet<V>();
    }

    public ModelWrite newModelWrite(Set<V> instance) {
        return new ModelBase(getModelDomain(), this, new ModelStoreInSet(instance));
    }

}
