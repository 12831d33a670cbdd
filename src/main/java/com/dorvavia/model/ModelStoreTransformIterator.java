/*
 * Wraps an iterator over stored values so that each element it hands out passes through the
 * transform's fromStore with a fixed element type. hasNext and remove go straight to the
 * underlying iterator, so a removal changes the backing collection.
 */
package com.dorvavia.model;

import java.util.Iterator;

public class ModelStoreTransformIterator implements Iterator<Object> {
    private final ModelStoreTransform transform;
    private final ModelType elementType;
    private final Iterator<Object> iterator;

    public ModelStoreTransformIterator(ModelStoreTransform transform, ModelType elementType, Iterator<Object> iterator) {
        this.transform = transform;
        this.elementType = elementType;
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Object next() {
        return transform.fromStore(elementType, iterator.next());
    }

    public void remove() {
        iterator.remove();
    }

}
