/*
 * Presents a Java collection as a model store whose attribute names are decimal positions, plus
 * the special names size and _data. Reads walk the iterator to the position and pass the element
 * through a replaceable ModelStoreTransform; writes go through toStore and then the subclass's
 * setElement, which decides what a positional write means.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@PublicApi
public abstract class ModelStoreInCollection<V> implements ModelStore, HasModelStoreTransform
{
    protected static final String LISTATTRNAME = "list";
    public static final String LISTSIZEATTRNAME = "size";

    /**
     * Defaults to the identity transform; setModelStoreTransform can replace it.
     */
    protected ModelStoreTransform _transform;
    protected Collection<V> _attrStore;

    public ModelStoreInCollection(Collection<V> instance)
    {
        _attrStore = instance;
        _transform= new ModelStoreIdentityTransform();
    }

    public ModelStoreInCollection(ModelStoreTransform trans, Collection<V> instance)
    {
        _attrStore = instance;
        _transform= trans;
    }

    public int getSize()
    {
        return _attrStore.size();
    }

    public void clear()
    {
        _attrStore.clear();
    }

    public Object getAttribute(ModelType mt, String name, ModelType valueMt)
    {
        if (LISTSIZEATTRNAME.equals(name)) {
            return new Integer(getSize());
        }
        if (ModelStoreInBean.BEAN_ATTRIBUTE_NAME.equals(name)) {
            // A read-only view, so callers cannot change the collection through _data.
            return Collections.unmodifiableCollection(_attrStore);
        }

        V element = getElement(name);
        return _transform.fromStore(valueMt, element);
    }

    protected V getElement(String name)
    {
        // Non-numeric names throw NumberFormatException. An index at or past the size reads as
        // null; otherwise the iterator advances pos times, so name "2" skips two elements and
        // returns the third.
        int pos = Integer.parseInt(name);
        V v;
        if (pos < _attrStore.size()) {
            // FIXME: could be slow..
            Iterator<V> i = _attrStore.iterator();
            for (int n = 0; n < pos; n++) {
                i.next();
            }
            v = i.next();
        } else {
            v= null;
        }
        return v;
    }

    void resize(int newSize) {
        int oldSize = _attrStore.size();
        // Shrinking removes every element from newSize onward, e.g. 5 elements to 2 removes the
        // last 3; growing appends nulls.
        if (newSize < oldSize) {
            Iterator<V> it = _attrStore.iterator();
            for (int i = 0; i < oldSize; i++) {
                it.next();
                if (i >= newSize) {
                    it.remove();
                }
            }
        } else if (newSize > oldSize) {
            for (int i = 0; i < newSize - oldSize; i++) {
                _attrStore.add(null);
            }
        }
    }

    public void setAttribute(ModelType mt, String name, Object value, ModelType valueMt)
    {
        if (LISTSIZEATTRNAME.equals(name)) {
            int newSize = 0;
            // A null size empties the collection; a non-Integer value throws ClassCastException.
            if (value != null) {
                newSize = ((Integer) value).intValue();
            }
            resize(newSize);
        } else {
            try {
                value= _transform.toStore(value);
                // A non-numeric name surfaces as a "No such field" RuntimeException.
                setElement(Integer.parseInt(name), value);
            } catch (NumberFormatException nfe) {
                throw new RuntimeException("No such field: " + name);
            }
        }
    }

    protected abstract void setElement(int pos, Object value);

    public boolean isChildStore()
    {
        return true;
    }
    
    /**
     * Unlike getList, iterator and getRawCollection give untransformed elements.
     */
    public Iterator<?> iterator() {
    		return _attrStore.iterator();
    }

    public List<?> getList() {
    		ArrayList<Object> list = new ArrayList<Object>(_attrStore.size());
    		for (Object object : _attrStore) {
				// The copy passes null as the type to fromStore, while getAttribute passes the
				// value type.
				list.add(_transform.fromStore(null, object));
			}
    		return list;
    }

    public Collection<?> getRawCollection()
    {
        return _attrStore;
    }

    public void setModelStoreTransform(ModelStoreTransform mst) {
        _transform= mst;
    }

    public ModelStoreTransform getModelStoreTransform() {
        return _transform;
    }
}
