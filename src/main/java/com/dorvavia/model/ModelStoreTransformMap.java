/*
 * Presents a map holding store-form values as a live map of model-form values. The constructor
 * keeps backer and the value type. get, remove and each entry's getValue pass the value through
 * fromStore with that type, while put and setValue pass it through toStore. Keys and size come
 * straight from backer, and nothing is copied. Methods that AbstractMap builds on entrySet, such
 * as values() and equals, therefore also see converted values.
 */
package com.dorvavia.model;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A Map view over store values. Values put pass through toStore before reaching backer, values
 * read pass through fromStore. Keys are used as they are.
 */
public class ModelStoreTransformMap extends AbstractMap<Object, Object> {

    private final ModelStoreTransform transform;
    private final ModelType mt;
    private final Map<Object, Object> backer;

    /**
     * The cast cannot be checked because backer's key and value types are unknown; it lets
     * store-form values of any type be put in.
     */
    @SuppressWarnings("unchecked")
    public ModelStoreTransformMap(ModelStoreTransform transform, ModelType valueType, Map<?, ?> backer) {
        this.transform = transform;
        this.mt = valueType;
        this.backer = (Map<Object, Object>) backer;
    }

    public int size() {
        return backer.size();
    }

    public boolean containsKey(Object key) {
        return backer.containsKey(key);
    }

    /**
     * The argument is converted to store form first, so the search compares store forms rather
     * than model forms.
     */
    public boolean containsValue(Object value) {
        return backer.containsValue(transform.toStore(value));
    }

    /**
     * A missing key and a key mapped to null both end up as fromStore(mt, null).
     */
    public Object get(Object key) {
        return transform.fromStore(mt, backer.get(key));
    }

    /**
     * Returns the previous value in store form.
     */
    public Object put(Object key, Object value) {
        return backer.put(key, transform.toStore(value));
    }

    public Object remove(Object key) {
        // Unlike put, the removed value is handed back in model form.
        return transform.fromStore(mt, backer.remove(key));
    }

    public void clear() {
        backer.clear();
    }

    /**
     * backer's own key set is returned without wrapping, since keys are never converted.
     */
    public Set<Object> keySet() {
        return backer.keySet();
    }

    /**
     * A new view is built on each call, but it reads backer live; each entry wraps backer's entry,
     * so setValue writes through to backer.
     */
    public Set<Map.Entry<Object, Object>> entrySet() {
        return new AbstractSet<Map.Entry<Object, Object>>() {
            public int size() {
                return backer.size();
            }

            public Iterator<Map.Entry<Object, Object>> iterator() {
                final Iterator<Map.Entry<Object, Object>> i = backer.entrySet().iterator();
                return new Iterator<Map.Entry<Object, Object>>() {
                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    public Map.Entry<Object, Object> next() {
                        final Map.Entry<Object, Object> e = i.next();
                        return new Map.Entry<Object, Object>() {
                            public Object getKey() {
                                return e.getKey();
                            }

                            public Object getValue() {
                                return transform.fromStore(mt, e.getValue());
                            }

                            // Returns the old value in store form, as backer's entry gives it.
                            public Object setValue(Object value) {
                                return e.setValue(transform.toStore(value));
                            }

                            // The comparison uses the converted value, so this entry equals a
                            // plain entry that holds the model form of the same value.
                            public boolean equals(Object o) {
                                if (!(o instanceof Map.Entry)) {
                                    return false;
                                }
                                Map.Entry<?, ?> other = (Map.Entry<?, ?>) o;
                                return Objects.equals(getKey(), other.getKey())
                                        && Objects.equals(getValue(), other.getValue());
                            }

                            // Key hash XOR value hash, as the Map.Entry contract requires,
                            // computed on the converted value so it agrees with equals.
                            public int hashCode() {
                                return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
                            }
                        };
                    }

                    // Delegates to backer's entry iterator, so the removal reaches backer.
                    public void remove() {
                        i.remove();
                    }
                };
            }
        };
    }
}
