/*
 * Set counterpart of the transforming list view. Membership tests, adds and removes convert their
 * arguments with toStore, while iteration and toArray convert stored elements with fromStore using
 * the element type. size, isEmpty, clear, equals and hashCode work on the raw set.
 */
package com.dorvavia.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class ModelStoreTransformSet implements Set<Object> {

    private final ModelStoreTransform transform;
    private final ModelType mt;
    private final Set<Object> backer;

    @SuppressWarnings("unchecked")
    public ModelStoreTransformSet(ModelStoreTransform transform, ModelType elementType, Set<?> set) {
        this.transform = transform;
        this.mt = elementType;
        this.backer = (Set<Object>) set;
    }

    public int size() {
        return backer.size();
    }

    public boolean isEmpty() {
        return backer.isEmpty();
    }

    public boolean contains(Object o) {
        return backer.contains(transform.toStore(o));
    }

    public Iterator<Object> iterator() {
        // Removal through this iterator deletes from the backing set.
        return new ModelStoreTransformIterator(transform, mt, backer.iterator());
    }

    public Object[] toArray() {
        return ModelStoreTransformUtil.fromStore(transform, mt, backer).toArray();
    }

    public <T> T[] toArray(T[] a) {
        return ModelStoreTransformUtil.fromStore(transform, mt, backer).toArray(a);
    }

    public boolean add(Object e) {
        // Uniqueness is decided on stored forms, so two distinct models whose toStore results are
        // equal count as one element, and the second add returns false.
        return backer.add(transform.toStore(e));
    }

    public boolean remove(Object o) {
        return backer.remove(transform.toStore(o));
    }

    public boolean containsAll(Collection<?> c) {
        return backer.containsAll(ModelStoreTransformUtil.toStore(transform, c));
    }

    public boolean addAll(Collection<? extends Object> c) {
        return backer.addAll(ModelStoreTransformUtil.toStore(transform, c));
    }

    public boolean retainAll(Collection<?> c) {
        return backer.retainAll(ModelStoreTransformUtil.toStore(transform, c));
    }

    public boolean removeAll(Collection<?> c) {
        return backer.removeAll(ModelStoreTransformUtil.toStore(transform, c));
    }

    public void clear() {
        backer.clear();
    }

    public boolean equals(Object o) {
        // Equality is judged on the raw stored values against o unchanged.
        return backer.equals(o);
    }

    public int hashCode() {
        return backer.hashCode();
    }

}
