package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a Model in a Map. Map values that are models will themselves be
 * wrapped into Maps.
 * <p>
 * This allows you gain read/write access to the data in the underlying Model
 * while gaining navigations benefits that a Map provides.
 * <p>
 * The Map is writeable only if the underlying Model allows writability. If a
 * write is attempted that fails a RuntimeException is thrown.
 * <p>
 * ModelAsMap is NOT thread-safe.
 */
@PublicApi
public class ModelAsMap extends HashMap implements ModelWrite {
	protected Model _model;

	/**
	 * Marks keys whose stored value is already fixed. It is null when caching is off, and then
	 * every get fixes the value again.
	 */
	protected HashMap _isFixed;

	protected String _separator = ".";

	/**
	 * Set when the model cannot list its attribute names. String keys are then read straight from
	 * the model on every get.
	 */
	protected boolean _hasUnknownAttributeNames = false;

	public ModelAsMap(Model model) {
		this(model, true);
	}

	public ModelAsMap(Model model, boolean allowCaching) {
		_model = model;
		// _isFixed is cache..
		_isFixed = allowCaching ? new HashMap() : null;
		// Fills every key with the sentinel, so a value is loaded from the model only when read.
		create(this, model);
	}

	@Override
	public String toString() {
		return "ModelAsMap{" + _model.toString() + "}";
	}

	public static Map create(Model model) {
		ModelAsMap mmw = new ModelAsMap(model);
		create(mmw, model);
		return mmw;
	}

	public static void create(ModelAsMap modelAsMap, Model model) {
		String[] attrNames = model.getAttributeNames();
		modelAsMap._hasUnknownAttributeNames = attrNames == null;
		for (int i = 0; attrNames != null && i < attrNames.length; i++) {
			String key = attrNames[i];
			Object value = MapEntryLazyAware.DUMMY_ATTRIBUTE;
			// Bypasses put, which would write the sentinel into the model.
			modelAsMap.putSuper(key, value);
		}
	}

	protected void putSuper(String key, Object v) {
		super.put(key, v);
	}

	@Override
	public Object get(Object key) {
		Object value;
		boolean valueReadFromModel = false;
		if (_hasUnknownAttributeNames && key instanceof String) {
			value = _model.getAttribute((String) key);
			valueReadFromModel = true;
		} else {
			value = super.get(key);
		}
		// Fixes the value unless it is already cached; null values are returned as they are.
		if (value != null && (valueReadFromModel || !allowCaching() || _isFixed.get(key) == null)) {
			Object rawValue = MapEntryLazyAware.DUMMY_ATTRIBUTE.equals(value) ? _model.getAttribute((String) key) : value;
			Object fixedValue = fixValue(key, rawValue, _model);
			// An unchanged value is not cached, so it is fixed again on the next get.
			if (fixedValue != value) {
				value = fixedValue;
				// Caches only results that stay valid: not a LazyEval that re-evaluates, and not a
				// DynamicEval.
				boolean shouldCacheFixedValue = allowCaching() && 
					(!(rawValue instanceof LazyEval) || ((LazyEval) rawValue).isRememberEvalValue()) &&
					!(rawValue instanceof DynamicEval);
				if (shouldCacheFixedValue) {
					super.put(key, value);
					_isFixed.put(key, Boolean.TRUE);
				}
			}
		}
		return value;
	}

	public Object put(Object key, Object value) {
		if (!(_model instanceof ModelWrite)) {
			throw new RuntimeException("underlying Model in not ModelWrite");
		}
		if (!(key instanceof String)) {
			throw new RuntimeException("key must be String");
		}
		String name = (String) key;
		ModelWrite mw = (ModelWrite) _model;
		// Returns what the map held, which may be the sentinel or a cached fixed value, not the
		// model's old value.
		Object prevValue = super.get(name);
		mw.setAttribute(name, value);
		// Resets the key to the sentinel and drops the cache mark, so the next get rereads the
		// model.
		super.put(name, MapEntryLazyAware.DUMMY_ATTRIBUTE);
		if (allowCaching())
			_isFixed.remove(name);
		return prevValue;
	}

	public Set entrySet() {
		// this set is not backed by the underlying model
		HashSet set = new HashSet();
		Iterator i = super.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			Object value = super.get(key);
			// Entries get the raw stored values, possibly the sentinel, and fix them on getValue
			// without updating this map.
			MapEntryModelWrapperAndLazyAware entry = new MapEntryModelWrapperAndLazyAware(
					key, value, _model);
			set.add(entry);
		}
		return set;
	}

	public boolean containsValue(Object value) {
		// Compares the fixed value of each key, since uncached values stay as the sentinel.
		Iterator i = super.keySet().iterator();
		while (i.hasNext()) {
			Object v = get(i.next());
			if (value == null ? v == null : value.equals(v))
				return true;
		}
		return false;
	}

	public Collection values() {
		// Calls get for each key so cached fixed values land in the table. Values that are not
		// cached stay as the sentinel.
		Iterator i = super.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			get(key); // realize the entire collection
		}
		return super.values();
	}

	/**
	 * runs the value thru eval (LazyEval and DynamicEvals are dealt with) then
	 * wrapIfNeeded.
	 */
	static public Object fixValue(Object key, Object value, Model model) {
		// Swaps the sentinel for the model's attribute; a null model leaves the sentinel in place.
		if (model != null && MapEntryLazyAware.DUMMY_ATTRIBUTE.equals(value)) {
			value = model.getAttribute((String) key);
		}
		if (value instanceof LazyEval) {
			value = ModelUtil.evalIfNeeded(value);
		} else if (value instanceof DynamicEval) {
			value = ((DynamicEval) value).get();
		}
		value = wrapIfNeeded(value);
		return value;
	}

	// Maps and Lists are left as they are, other Models are wrapped in a
	// ModelAsMap
	public static Object wrapIfNeeded(Object m) {
		// Maps and Lists pass through even when they are also Models, because the Map test comes
		// first. This way a ModelAsMap is never wrapped again.
		if (m instanceof Map) {

		} else if (m instanceof List) {

		} else if (m instanceof Model) {
			Map wrap = ModelAsMap.create((Model) m);
			m = wrap;
		}
		return m;
	}

	private boolean allowCaching() {
		return _isFixed != null;
	}

	public Object getId() {
		return _model.getId();
	}

	public void setId(Object id) {
		if (_model instanceof ModelWrite) {
			((ModelWrite) _model).setId(id);
			return;
		}
		throw new UnsupportedOperationException("Model is not ModelWrite");
	}

	public String getPath() {
		return _model.getPath();
	}

	public void setPath(String path) {
		if (_model instanceof ModelWrite) {
			((ModelWrite) _model).setPath(path);
			return;
		}
		throw new UnsupportedOperationException("Model is not ModelWrite");
	}

	public ModelType getModelType() {
		return _model.getModelType();
	}

	public ModelStore getModelStore() {
		return _model.getModelStore();
	}

	public ModelDomain getModelDomain() {
		return _model.getModelDomain();
	}

	public String[] getAttributeNames() {
		return _model.getAttributeNames();
	}

	public Object getAttribute(String name) {
		return _model.getAttribute(name);
	}

	public void setModelType(ModelType modelType) {
		if (_model instanceof ModelWrite) {
			((ModelWrite) _model).setModelType(modelType);
			return;
		}
		throw new RuntimeException("underlying Model in not ModelWrite");
	}

	public void setAttribute(String name, Object value) {
		// Goes through put so the map's sentinel and cache mark stay in step with the model.
		put(name, value);
	}

	public void setChild(String name, Object m) {
		if (_model instanceof ModelWrite) {
			((ModelWrite) _model).setChild(name, m);
			// Like put, this resets the key to the sentinel so the child is reread from the model.
			super.put(name, MapEntryLazyAware.DUMMY_ATTRIBUTE);
			if (allowCaching())
				_isFixed.remove(name);
			return;
		}
		throw new UnsupportedOperationException("Model is not ModelWrite");
	}

	public Object getChild(String name) {
		return _model.getChild(name);
	}

	public Model getModel(String name) throws ClassCastException {
		return (Model) getChild(name);
	}

	// nondestructive except lazy eval..
	public Object getFromPath(String path) {
		return ModelPathUtil.get(_model, path, _separator);
	}

	// destructive
	public Object set(String path, Object value) {
		return ModelPathUtil.set(_model, path, _separator, value);
	}
}
