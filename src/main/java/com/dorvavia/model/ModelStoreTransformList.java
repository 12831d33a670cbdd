/*
 * Presents a list of stored values as a list of model values. Arguments that are looked up or
 * written pass through the transform's toStore. Elements handed back by get, remove(int),
 * iterator() and toArray pass through fromStore with the fixed element type. size, isEmpty, clear,
 * equals and hashCode act on the raw values, and iterators and subLists are new views over the
 * same backing list, so every change writes through to it.
 */
package com.dorvavia.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ModelStoreTransformList implements List<Object> {

    private final ModelStoreTransform transform;
    private final ModelType mt;
    private final List<Object> backer;

    @SuppressWarnings("unchecked")
    public ModelStoreTransformList(ModelStoreTransform transform, ModelType elementType, List<?> backer) {
        this.transform = transform;
        this.mt = elementType;
        this.backer = (List<Object>) backer;
    }

    public int size() {
        return backer.size();
    }

    public boolean isEmpty() {
        return backer.isEmpty();
    }

    public boolean contains(Object o) {
        // Lookups compare stored forms, so a model matches an element when its toStore result
        // equals that raw element.
        return backer.contains(transform.toStore(o));
    }

    public Iterator<Object> iterator() {
        return new ModelStoreTransformIterator(transform, mt, backer.iterator());
    }

    public Object[] toArray() {
        // Converts the whole backing list with ModelStoreTransformUtil.fromStore, then builds the
        // array from the converted result.
        return ModelStoreTransformUtil.fromStore(transform, mt, backer).toArray();
    }

    public <T> T[] toArray(T[] a) {
        return ModelStoreTransformUtil.fromStore(transform, mt, backer).toArray(a);
    }

    public boolean add(Object e) {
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

    public boolean addAll(int index, Collection<? extends Object> c) {
        return backer.addAll(index, ModelStoreTransformUtil.toStore(transform, c));
    }

    public boolean removeAll(Collection<?> c) {
        return backer.removeAll(ModelStoreTransformUtil.toStore(transform, c));
    }

    public boolean retainAll(Collection<?> c) {
        return backer.retainAll(ModelStoreTransformUtil.toStore(transform, c));
    }

    public void clear() {
        backer.clear();
    }

    public boolean equals(Object o) {
        // Compares the raw stored values against o as given, with no conversion on either side.
        return backer.equals(o);
    }

    public int hashCode() {
        return backer.hashCode();
    }

    public Object get(int index) {
        return transform.fromStore(mt, backer.get(index));
    }

    public Object set(int index, Object element) {
        // Returns the previous element in its raw stored form, unlike get and remove(int), which
        // convert it.
        return backer.set(index, transform.toStore(element));
    }

    public void add(int index, Object element) {
        backer.add(index, transform.toStore(element));
    }

    public Object remove(int index) {
        return transform.fromStore(mt, backer.remove(index));
    }

    public int indexOf(Object o) {
        return backer.indexOf(transform.toStore(o));
    }

    public int lastIndexOf(Object o) {
        return backer.lastIndexOf(transform.toStore(o));
    }

    public ListIterator<Object> listIterator() {
        return new ModelStoreTransformListIterator(transform, mt, backer.listIterator());
    }

    public ListIterator<Object> listIterator(int index) {
        return new ModelStoreTransformListIterator(transform, mt, backer.listIterator(index));
    }

    public List<Object> subList(int fromIndex, int toIndex) {
        // The sub-view keeps the transform and element type, and its edits land in the matching
        // range of the backing list.
        return new ModelStoreTransformList(transform, mt, backer.subList(fromIndex, toIndex));
    }

}
