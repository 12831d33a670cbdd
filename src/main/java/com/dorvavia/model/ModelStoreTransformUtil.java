package com.dorvavia.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Converts whole collections and maps between model and store form. The results are new
 * collections of the same kind (set, list or map); the arguments are not changed.
 */
public class ModelStoreTransformUtil
{
    /**
     * True when transform changes values, so stored elements may not be the model's own objects.
     */
    public static boolean transformStoreModels(ModelStoreTransform transform)
    {
        return transform != null && !(transform instanceof ModelStoreIdentityTransform);
    }

    public static Collection<Object> fromStore(ModelStoreTransform transform, ModelType mt, Collection<?> c)
    {
        Collection<Object> result = newCollection(c);
        for (Object o : c) {
            result.add(transform.fromStore(mt, o));
        }
        return result;
    }

    public static Collection<Object> toStore(ModelStoreTransform transform, Collection<?> c)
    {
        Collection<Object> result = newCollection(c);
        for (Object o : c) {
            result.add(transform.toStore(o));
        }
        return result;
    }

    /**
     * Keys are kept as they are; only values are converted.
     */
    public static Map<Object, Object> fromStore(ModelStoreTransform transform, ModelType mt, Map<?, ?> map)
    {
        Map<Object, Object> result = new LinkedHashMap<Object, Object>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            result.put(e.getKey(), transform.fromStore(mt, e.getValue()));
        }
        return result;
    }

    public static Map<Object, Object> toStore(ModelStoreTransform transform, Map<?, ?> map)
    {
        Map<Object, Object> result = new LinkedHashMap<Object, Object>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            result.put(e.getKey(), transform.toStore(e.getValue()));
        }
        return result;
    }

    private static Collection<Object> newCollection(Collection<?> c)
    {
        if (c instanceof Set) {
            return new LinkedHashSet<Object>(c.size());
        }
        return new ArrayList<Object>(c.size());
    }
}
