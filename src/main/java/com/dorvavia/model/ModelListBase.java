/*
 * A Model that is also a java.util.List. It wraps a ModelBase whose store holds the elements, and
 * each List method forwards to the list returned by that store. getListStorage and
 * getAttributeNames cast the store to ModelStoreInCollection, so those calls need such a store.
 * The list constructor gives the elements an array type named ?[], reusing the domain's if
 * present. Otherwise it creates the type over the domain's ? type, or an unknown type when there
 * is no domain, and registers it. As a Model, its attribute names are size followed by each index
 * as a string.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

@PublicApi
public class ModelListBase extends ModelIntercepting implements List, ModelList
{
    /**
     * Set only by the list constructor; the other constructors leave it null.
     */
    protected ModelTypeArray _unknownArray;

    public ModelListBase(ModelDomain domain, ModelType mt, ModelStore listStorage)
    {
        // A null domain argument makes the base class take the domain from the new ModelBase.
        super(new ModelBase(domain, mt, listStorage), null);
    }

    public ModelListBase(ModelDomain domain, ModelType mt)
    {
    	this(domain, mt, new ModelStoreInVector());
    }
    
    public ModelListBase(ModelDomain domain, List list)
    {
        // The delegate is null here and is assigned at the end, once the element type is known.
        super(null, domain);
        
        String typeName = "?[]";
        // _unknownArray is still null at this point in construction, so only the domain test
        // decides the lookup.
        if (_unknownArray==null && domain != null) {
            // The cast requires any ?[] type found in the domain to be a ModelTypeArray.
            _unknownArray = (ModelTypeArray)domain.getModelType(typeName);
        }
        if (_unknownArray == null) {
            ModelType unknownType = null;

            if (domain != null) {
                unknownType = domain.getModelType("?");
            } else {
                unknownType = new ModelTypeUnknown(null);
            }
            _unknownArray = new ModelTypeArray(domain, typeName, unknownType);

            if (domain != null) {
                // Registering lets the lookup above find this type for later lists built on the
                // same domain.
                domain.addModelType(_unknownArray);
            }
        }

        // The given list goes to ModelStoreInVector, and the List methods act on whatever list
        // that store returns.
        _model = new ModelBase(domain, _unknownArray, new ModelStoreInVector(list));
    }

    /**
        Returns "size" followed by the index of each element.
    */
    @Override
    public String[] getAttributeNames() {
        // Example: with three elements the names are size, 0, 1, 2.
        ModelStoreInCollection store = (ModelStoreInCollection)getModelStore();
        int size = store.getSize();
        String[] names = new String[size+1];
        names[0] = "size";
        for (int i = 0; i < size; i++) {
            names[i+1] = String.valueOf(i);
        }
        return names;
    }
    
    public ModelTypeArray getUnknownArrayModelType()
    {
        return _unknownArray;
    }

    /**
     * General toString.
     */
    public String toString()
    {
        return getClass().getName() + "-on-" + (_model != null ? _model.toString() : "NULL");
    }

    public List getListStorage()
    {
        // Every List method below goes through this, fetching the store from the delegate on each
        // call.
        return ((ModelStoreInCollection)_model.getModelStore()).getList();
    }

    public void setAttribute(String name, Object value) {
        super.setAttribute(name, value);
    }

    //------------------------- java.util.List impl ---------------------

    public int size()
    {
        return getListStorage().size();
    }

    public boolean isEmpty()
    {
        return getListStorage().isEmpty();
    }

    public boolean contains(Object o)
            throws ClassCastException, NullPointerException
    {
        return getListStorage().contains(o);
    }

    public Iterator iterator()
    {
        return getListStorage().iterator();
    }

    public Object[] toArray()
    {
        return getListStorage().toArray();
    }

    public Object[] toArray(Object a[])
            throws ArrayStoreException
    {
        return getListStorage().toArray(a);
    }

    public boolean add(Object o)
            throws UnsupportedOperationException,
                   ClassCastException, NullPointerException,
                   IllegalArgumentException
    {
        return getListStorage().add(o);
    }

    public boolean remove(Object o)
            throws UnsupportedOperationException,
                   ClassCastException, NullPointerException
    {
        return getListStorage().remove(o);
    }

    public boolean containsAll(Collection c)
            throws ClassCastException, NullPointerException
    {
        return getListStorage().containsAll(c);
    }

    public boolean addAll(Collection c)
            throws UnsupportedOperationException,
                   ClassCastException, NullPointerException,
                   IllegalArgumentException
    {
        return getListStorage().addAll(c);
    }

    public boolean addAll(int index, Collection c)
            throws UnsupportedOperationException,
                   ClassCastException, NullPointerException,
                   IllegalArgumentException
    {
        return getListStorage().addAll(index, c);
    }

    public boolean removeAll(Collection c)
            throws UnsupportedOperationException,
                   ClassCastException, NullPointerException
    {
        return getListStorage().removeAll(c);
    }

    public boolean retainAll(Collection c)
            throws UnsupportedOperationException,
                   ClassCastException, NullPointerException
    {
        return getListStorage().retainAll(c);
    }

    public void clear()
            throws UnsupportedOperationException
    {
        getListStorage().clear();
    }

    /**
     * Equality and hash are those of the element list, so this equals any List holding the same
     * elements.
     */
    public boolean equals(Object o)
    {
        return getListStorage().equals(o);
    }

    public int hashCode()
    {
        return getListStorage().hashCode();
    }

    public Object get(int index)
            throws IndexOutOfBoundsException
    {
        return getListStorage().get(index);
    }

    public Object set(int index, Object element)
            throws UnsupportedOperationException,
                   ClassCastException, NullPointerException,
                   IllegalArgumentException, IndexOutOfBoundsException
    {
        return getListStorage().set(index, element);
    }

    public void add(int index, Object element)
            throws UnsupportedOperationException,
                   ClassCastException, NullPointerException,
                   IllegalArgumentException, IndexOutOfBoundsException
    {
        getListStorage().add(index, element);
    }

    public Object remove(int index)
            throws UnsupportedOperationException,
                   IndexOutOfBoundsException
    {
        return getListStorage().remove(index);
    }

    public int indexOf(Object o)
            throws ClassCastException, NullPointerException
    {
        return getListStorage().indexOf(o);
    }

    public int lastIndexOf(Object o)
            throws ClassCastException, NullPointerException
    {
        return getListStorage().lastIndexOf(o);
    }

    public ListIterator listIterator()
    {
        return getListStorage().listIterator();
    }

    public ListIterator listIterator(int index)
            throws IndexOutOfBoundsException
    {
        return getListStorage().listIterator(index);
    }

    public List subList(int fromIndex, int toIndex)
            throws IndexOutOfBoundsException
    {
        // The result is the storage list's own sub-list, not a ModelList.
        return getListStorage().subList(fromIndex, toIndex);
    }
}
