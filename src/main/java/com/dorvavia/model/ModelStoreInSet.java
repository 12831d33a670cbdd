/*
 * Backs a model with a Set, where positional writes add values or remove one by iteration order.
 */
package com.dorvavia.model;

import java.util.Iterator;
import java.util.Set;

public class ModelStoreInSet<V> extends ModelStoreInCollection<V> {

	public ModelStoreInSet(Set<V> instance) {
		super(instance);
	}

	public ModelStoreInSet(ModelStoreTransform trans, Set<V> instance) {
		super(trans, instance);
	}

	public Object getAttribute(ModelType mt, String name, ModelType valueMt) {
		if (ModelStoreInBean.BEAN_ATTRIBUTE_NAME.equals(name)) {
			// Returns the live set, not the read-only view the parent gives.
			return _attrStore;
		} else {
			return super.getAttribute(mt, name, valueMt);
		}
	}
	
	public Set<Object> getSet() {
		@SuppressWarnings("unchecked")
		ModelStoreTransformSet set = new ModelStoreTransformSet(_transform, null, (Set<Object>) _attrStore);
		return set;
	}

	/**
	 * Setting size therefore has no effect on a set.
	 */
	void resize(int newSize) {
		// no resize possible
	}
	
	@Override
	protected void setElement(int pos, Object value) {
		// A non-null value is added regardless of pos; null removes the element at position pos in
		// iteration order, e.g. pos 1 advances twice and removes the second.
		if (value!= null) {
			@SuppressWarnings("unchecked")
			V v = (V) value;
			_attrStore.add(v);
		} else {
			if (pos >= _attrStore.size()) {
				throw new IndexOutOfBoundsException();
			}
			Iterator<V> i = _attrStore.iterator();
			for (int n = 0; n <= pos; n++) {
				i.next();
			}
			i.remove();
		}
	}
}
