/*
 * Converts values between model objects and the plain Java values that stores hold. toStore strips
 * a model down to its raw content: the object inside a PojoAsModel, a bean proxy or raw map for
 * map-backed models, a collection or primitive array for collection-backed models, and the bean
 * for bean-backed models. fromStore runs the other way. It first gives the optional factory a try,
 * then turns proxies back into their models and wraps lists, maps, sets, arrays and other objects
 * in new models over stores that use this transform. arrayToList and listToArray copy between Java
 * arrays and lists.
 */
package com.dorvavia.model;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelStorePojoTransform implements ModelStoreTransform {
    private final ModelDomain domain;
    /**
     * May be null, as with the domain-only constructor, in which case fromStore skips the factory
     * step.
     */
    private final ModelFactory factory;

    public ModelStorePojoTransform(ModelDomain domain) {
        this(null, domain);
    }

    public ModelStorePojoTransform(ModelFactory factory, ModelDomain domain) {
        this.factory = factory;
        this.domain = domain;
    }

    public Object toStore(Object value)
    {
        if(value == null)
            return value;

        // The wrapped object is returned before any store is inspected, undoing the PojoAsModel
        // wrapping that fromStore applies to plain objects.
        if (value instanceof PojoAsModel) {
            return ((PojoAsModel) value)._pojo;
        }

        // Values that are not models, such as numbers or raw collections, are already in store
        // form.
        if(!(value instanceof Model))
            return value;

        ModelStore ms = ((Model)value).getModelStore();

        if(ms instanceof ModelStoreInMap)
        {
            ModelType mt = ((Model)value).getModelType();

            if (mt instanceof ModelTypePojo) {
                Object proxy = BeanProxyOnModel.create((Model) value);

                // The proxy's handler is handed this transform. A null proxy means none could be
                // built for the pojo class, and the call fails.
                if (proxy != null) {
                    ((BeanProxyOnModel) Proxy.getInvocationHandler(proxy))._transform = this;

                    return proxy;
                }
                else {
                    throw new IllegalArgumentException("Unable to create proxy for type " +
                                                       mt.getName() + ", pojo class must have default " +
                                                       "constructors else it must have public interfaces " +
                                                       "to enable proxies");
                }
            }
            else {
                ModelStoreInMap inMap = ((ModelStoreInMap) ms);
                Map map = inMap.getRawMap();

                // A map filled under another transform class is first read back into model values
                // with that transform, then re-stored with this one. A matching class returns the
                // raw map without conversion.
                if (!inMap.getModelStoreTransform().getClass().equals(this.getClass())) {
                    map = (Map) ModelStoreTransformUtil.fromStore(inMap.getModelStoreTransform(), null, map);
                    map = (Map) ModelStoreTransformUtil.toStore(this, map);
                }

                return map;
            }
        }
        else if(ms instanceof ModelStoreInCollection)
        {
            ModelType mt = ((Model)value).getModelType();
            ModelStoreInCollection inCollection = ((ModelStoreInCollection) ms);

            Collection<?> collection = inCollection.getRawCollection();

            // Uses the same re-conversion rule as for maps, comparing transform classes rather
            // than instances.
            if (!inCollection.getModelStoreTransform().getClass().equals(this.getClass())) {
                collection = (Collection) ModelStoreTransformUtil.fromStore(inCollection.getModelStoreTransform(), null, collection);
                collection = (Collection<?>)ModelStoreTransformUtil.toStore(this, collection);
            }

            if(
                    (mt instanceof ModelTypeArray) &&
                    (((ModelTypeArray) mt).representsJavaTypeArray()))
            {
                // A model typed as a Java array becomes a real array of its element type; for
                // example, an int element type gives an int[] filled from the collection.
                return listToArray(mt.getArrayType().getName(), collection);
            }
            else
                return collection;
        } else if(ms instanceof ModelStoreInBean) {
            return ((ModelStoreInBean)ms).getBean();
        }

        // A model on any other kind of store is returned as the model itself.
        return value;
    }

    public Object fromStore(ModelType mt, Object value)
    {
        if(value == null)
            return null;

        if(value instanceof Model)
            return value;

        // Any dynamic proxy is taken to carry a BeanProxyOnModel handler, and its model is
        // returned, reversing the proxy case of toStore.
        if (Proxy.isProxyClass(value.getClass())) {
            InvocationHandler invocationHandler =
                Proxy.getInvocationHandler(value);

            return ((BeanProxyOnModel)invocationHandler).getModel();
        }

        if(mt != null && mt.getName().equals("?")) {
            // A type named ? is treated as unknown.
            mt = null;
        }

        if(mt == null) {
            // With no usable type, one is looked up or created in the domain from the value's
            // runtime class; basic-typed values then need no model wrapper.
            mt = domain.getOrCreateModelTypeBean(value.getClass(), true);
        }

        if(mt.isBasic()) {
            return value;
        }

        if (factory != null) {
            // The factory gets the first chance, and a null result falls through to the built-in
            // wrappers below.
            Object res = factory.createModel(domain, value);

            if (res != null) {
                return res;
            }
        }

        // The checks run in this order, so an object that is both a List and a Set becomes a list
        // model.
        if(value instanceof List)
        {
            Model m = new ModelListBase (domain, mt, createModelStoreInVector(this, (List)value));

            return m;
        }
        else if(value instanceof Map)
        {
            Model m = new ModelBase (domain, mt, new ModelStoreInMap (this, (Map)value));

            return m;
        }
        else if(value instanceof Set)
        {
            Model m = new ModelSetBase (domain, mt, createModelStoreInSet (this, (Set)value));

            return m;
        }
        else if(value.getClass().isArray())
        {
            // The array is copied into a new list, so edits made through the model change that
            // list and not the original array.
            List<Object> list = arrayToList(value);

            Model m = new ModelListBase (domain, mt, createModelStoreInVector(this, list));

            return m;

        } else {

            // The original object is kept beside the bean store so that toStore can hand back that
            // same object.
            Model m = new PojoAsModel(this, factory,
                        new ModelBase (domain, mt, new ModelStoreInBean(value)),
                        value);

            return m;
        }
    }

    private <T> ModelStoreInSet<T> createModelStoreInSet(ModelStorePojoTransform trans, Set<T> set) {
        return new ModelStoreInSet<T>(trans, set);
    }

    static <T> ModelStoreInVector<T> createModelStoreInVector(ModelStorePojoTransform trans, List<T> l) {
        return new ModelStoreInVector<T>(trans, l);
    }

    /**
     * pojo must be an array, since getComponentType returns null otherwise. The component type
     * name picks a typed loop that boxes each element, so new int[] {1, 2} gives a list of Integer
     * 1 and 2. Reference arrays are copied element by element as they are.
     */
    static List<Object> arrayToList (Object pojo) {
        List<Object> result = new ArrayList<Object>();
        String type = pojo.getClass().getComponentType().getName();

        if ("int".equals(type)) {
            for (int i : (int[])pojo) {
                result.add(i);
            }
        } else if ("long".equals(type)) {
            for (long i : (long[])pojo) {
                result.add(i);
            }
        } else if ("short".equals(type)) {
            for (short i : (short[])pojo) {
                result.add(i);
            }
        } else if ("byte".equals(type)) {
            for (byte i : (byte[])pojo) {
                result.add(i);
            }
        } else if ("boolean".equals(type)) {
            for (boolean i : (boolean[])pojo) {
                result.add(i);
            }
        } else if ("char".equals(type)) {
            for (char i : (char[])pojo) {
                result.add(i);
            }
        } else if ("double".equals(type)) {
            for (double i : (double[])pojo) {
                result.add(i);
            }
        } else if ("float".equals(type)) {
            for (float i : (float[])pojo) {
                result.add(i);
            }
        } else {
            for (Object o : (Object[])pojo) {
                result.add(o);
            }
        }

        return result;
    }

    /**
     * Reverses arrayToList for a named element type. For the eight primitive names each element is
     * unboxed, so it must be the matching wrapper and never null. Any other name must be a class
     * that Class.forName can load, and the result is an array of that class sized to the list.
     */
    static Object listToArray (String type, Collection<?> collection) {
        List<?> list;

        // We need to makelist over collection to support arrays of primitives.
        if (collection instanceof List) {
            list = (List<?>) collection;
        } else {
            // A non-list collection is copied into a new list in iteration order so its elements
            // can be reached by index.
            list = new ArrayList<Object>(collection);
        }

        if("int".equals(type)) {
            int [] r = new int[list.size()];

            for(int i = 0; i < list.size(); i++) {
                r[i] = (Integer) list.get(i);
            }

            return r;
        }

        else if("long".equals(type)) {
            long [] r = new long[list.size()];

            for(int i = 0; i < list.size(); i++) {
                r[i] = (Long) list.get(i);
            }

            return r;
        }
        else if("short".equals(type)) {
            short [] r = new short[list.size()];

            for(int i = 0; i < list.size(); i++) {
                r[i] = (Short) list.get(i);
            }

            return r;
        }
        else if("byte".equals(type)) {
            byte [] r = new byte[list.size()];

            for(int i = 0; i < list.size(); i++) {
                r[i] = (Byte) list.get(i);
            }

            return r;
        }
        else if("boolean".equals(type)) {
            boolean [] r = new boolean[list.size()];

            for(int i = 0; i < list.size(); i++) {
                r[i] = (Boolean) list.get(i);
            }

            return r;
        }
        else if("char".equals(type)) {
            char [] r = new char[list.size()];

            for(int i = 0; i < list.size(); i++) {
                r[i] = (Character) list.get(i);
            }

            return r;
        }
        else if("double".equals(type)) {
            double [] r = new double[list.size()];

            for(int i = 0; i < list.size(); i++) {
                r[i] = (Double) list.get(i);
            }

            return r;
        }
        else if("float".equals(type)) {
            float [] r = new float[list.size()];

            for(int i = 0; i < list.size(); i++) {
                r[i] = (Float) list.get(i);
            }

            return r;
        }

        else {
            try {
                Object array = Array.newInstance(Class.forName(type), list.size());

                // toArray(Object[]) is looked up and called by reflection on the list's runtime
                // class. Because the array already has the list's size, it is filled and returned.
                // Any failure from the lookup, the access or the call is rethrown as
                // IllegalArgumentException.
                return list.getClass().getMethod("toArray", new Class[] {Object[].class}).invoke(list, new Object[] {array});
            }
            catch(NegativeArraySizeException e) {
                throw new IllegalArgumentException(e);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            } catch (SecurityException e) {
                throw new IllegalArgumentException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalArgumentException(e);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(e);
            }
        }

    }
}
