/*
 * Gives the forward store iterator of its superclass backward movement, index queries and writes.
 * Each element handed out is turned from store form into a value of elementType with fromStore.
 * Each element handed in is turned into store form with toStore before it reaches the wrapped
 * ListIterator, so the backing list only ever receives store-form values.
 */
package com.dorvavia.model;

import java.util.ListIterator;

/**
 * A ListIterator over store values: elements read pass through fromStore, elements written
 * through toStore. Changes reach the backing list.
 */
public class ModelStoreTransformListIterator extends ModelStoreTransformIterator implements ListIterator<Object> {
    private final ModelStoreTransform transform;
    private final ModelType elementType;
    private final ListIterator<Object> iterator;

    /**
     * The wrapped iterator goes to the superclass and is also kept here, because the backward and
     * write methods below need direct access to it.
     */
    public ModelStoreTransformListIterator(ModelStoreTransform transform, ModelType elementType, ListIterator<Object> iterator) {
        super(transform, elementType, iterator);
        this.transform = transform;
        this.elementType = elementType;
        this.iterator = iterator;
    }

    public boolean hasPrevious() {
        return iterator.hasPrevious();
    }

    public Object previous() {
        return transform.fromStore(elementType, iterator.previous());
    }

    public int nextIndex() {
        return iterator.nextIndex();
    }

    public int previousIndex() {
        return iterator.previousIndex();
    }

    /**
     * toStore takes only the value, so no element type is involved when writing; the converted
     * value replaces the last element returned by next or previous.
     */
    public void set(Object e) {
        iterator.set(transform.toStore(e));
    }

    public void add(Object e) {
        iterator.add(transform.toStore(e));
    }
}
