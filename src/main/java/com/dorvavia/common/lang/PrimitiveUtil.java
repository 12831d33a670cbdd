package com.dorvavia.common.lang;

/**
 * Helpers for primitive types.
 */
public class PrimitiveUtil {
    /**
     * The wrapper class of a primitive class (int.class gives Integer.class); other classes are
     * returned unchanged.
     */
    public static Class<?> primitiveToObjectClass(Class<?> clazz) {
        if (!clazz.isPrimitive())
            return clazz;
        else if (clazz == Integer.TYPE)
            return Integer.class;
        else if (clazz == Long.TYPE)
            return Long.class;
        else if (clazz == Boolean.TYPE)
            return Boolean.class;
        else if (clazz == Double.TYPE)
            return Double.class;
        else if (clazz == Float.TYPE)
            return Float.class;
        else if (clazz == Short.TYPE)
            return Short.class;
        else if (clazz == Byte.TYPE)
            return Byte.class;
        else if (clazz == Character.TYPE)
            return Character.class;
        else
            return Void.class;
    }
}
