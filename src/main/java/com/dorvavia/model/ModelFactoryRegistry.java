package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A model factory that delegates to registered model factories by class or interface.
 *
 */
@PublicApi
public class ModelFactoryRegistry implements ModelFactory
{
	protected Map _factoryByClass = new HashMap<Class<?>,ModelFactory>();
	protected Map _factoryByInterface = new HashMap<Class<?>,ModelFactory>();

	public void addModelFactory(Class<?> cl, ModelFactory factory) {
		// Interfaces are matched by assignability in lookups; classes only by exact class.
		if (cl.isInterface())
			addModelFactoryByInterface(cl, factory);
		else
			addModelFactoryByClass(cl, factory);
	}

	public void addModelFactoryByClass(Class<?> cl, ModelFactory factory) {
		_factoryByClass.put(cl, factory);
	}

	public void addModelFactoryByInterface(Class<?> cl, ModelFactory factory) {
		_factoryByInterface.put(cl, factory);
	}

	public ModelFactory getModelFactory(Class<?> cl)
	{
		// first by class
		ModelFactory mf = (ModelFactory) _factoryByClass.get(cl);
		if (mf != null) return mf;

		// then by interface
		Iterator i = _factoryByInterface.keySet().iterator();
		// HashMap order is unspecified, so when several registered interfaces match, which one
		// wins is unspecified. The winner is then cached for the class and returned on later
		// calls.
		while (i.hasNext()) {
			Class<?> key = (Class<?>) i.next();
			if (key.isAssignableFrom(cl)) {
				// found model factory
				ModelFactory f = (ModelFactory) _factoryByInterface.get(key);

				// add a class entry also (prepopulate the cache for
				// this class)
				addModelFactoryByClass(cl, f);
				return f;
			}
		}
		return null;
	}

	public Model createModel(ModelDomain domain, Object object) {
		// Null gives null, and a Model is returned as is.
		if (object == null)
			return null;

		if (object instanceof Model)
			return (Model) object;

		ModelFactory mf = getModelFactory(object.getClass());
		if (mf != null)
			return mf.createModel(domain, object);

		return null;
	}
}
