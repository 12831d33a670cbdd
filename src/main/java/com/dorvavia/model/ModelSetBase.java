/*
 * Presents a set store as both a Model and a java.util.Set. The model is a ModelBase on the store,
 * wrapped by ModelIntercepting. Every Set method delegates to the set that the store, cast to
 * ModelStoreInSet, returns, so changes go straight into the store.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A Model on a set store that is also a java.util.Set of the stored elements.
 */
@PublicApi
public class ModelSetBase extends ModelIntercepting implements Set
{
    public ModelSetBase(ModelDomain domain, ModelType mt, ModelStore setStorage)
    {
        super(new ModelBase(domain, mt, setStorage), null);
    }

    /**
        Returns "size" followed by the index of each element.
    */
    @Override
    public String[] getAttributeNames() {
        // This cast is to ModelStoreInCollection while getSetStorage casts to ModelStoreInSet, so
        // the store must satisfy both. With three elements the result is {"size", "0", "1", "2"}.
        ModelStoreInCollection store = (ModelStoreInCollection)getModelStore();
        int size = store.getSize();
        String[] names = new String[size+1];
        names[0] = "size";
        for (int i = 0; i < size; i++) {
            names[i+1] = String.valueOf(i);
        }
        return names;
    }

    public String toString()
    {
        return getClass().getName() + "-on-" + (_model != null ? _model.toString() : "NULL");
    }

    public Set getSetStorage()
    {
        return ((ModelStoreInSet)_model.getModelStore()).getSet();
    }

    //------------------------- java.util.Set impl ---------------------

    public int size()
    {
        return getSetStorage().size();
    }

    public boolean isEmpty()
    {
        return getSetStorage().isEmpty();
    }

    public boolean contains(Object o)
    {
        return getSetStorage().contains(o);
    }

    public Iterator iterator()
    {
        return getSetStorage().iterator();
    }

    public Object[] toArray()
    {
        return getSetStorage().toArray();
    }

    public Object[] toArray(Object a[])
    {
        return getSetStorage().toArray(a);
    }

    public boolean add(Object o)
    {
        return getSetStorage().add(o);
    }

    public boolean remove(Object o)
    {
        return getSetStorage().remove(o);
    }

    public boolean containsAll(Collection c)
    {
        return getSetStorage().containsAll(c);
    }

    public boolean addAll(Collection c)
    {
        return getSetStorage().addAll(c);
    }

    public boolean retainAll(Collection c)
    {
        return getSetStorage().retainAll(c);
    }

    public boolean removeAll(Collection c)
    {
        return getSetStorage().removeAll(c);
    }

    public void clear()
    {
        getSetStorage().clear();
    }

    public boolean equals(Object o)
    {
        // Equality and hashing follow the stored set, so this equals any Set with the same
        // elements.
        return getSetStorage().equals(o);
    }

    public int hashCode()
    {
        return getSetStorage().hashCode();
    }
}
