package com.dorvavia.model;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * Maps bean accessor methods to model attribute names and value classes.
 */
public class BeanUtil
{
    /**
     * For getFoo/isFoo without parameters gives {"foo", TRUE}, for setFoo with one parameter
     * {"foo", FALSE}; null for any other method, and for methods declared by Object.
     */
    public static Object[] getAttributeName(Method method)
    {
        if (!Modifier.isPublic(method.getModifiers())
            || Object.class.equals(method.getDeclaringClass())) {
            return null;
        }
        String name = method.getName();
        int params = method.getParameterTypes().length;
        boolean isVoid = void.class.equals(method.getReturnType());
        String attr = null;
        Boolean isRead = null;

        if (params == 0 && !isVoid) {
            if (name.startsWith("get") && name.length() > 3) {
                attr = name.substring(3);
                isRead = Boolean.TRUE;
            } else if (name.startsWith("is") && name.length() > 2) {
                attr = name.substring(2);
                isRead = Boolean.TRUE;
            }
        } else if (params == 1 && isVoid && name.startsWith("set") && name.length() > 3) {
            attr = name.substring(3);
            isRead = Boolean.FALSE;
        }
        if (attr == null) {
            return null;
        }
        return new Object[] { Introspector.decapitalize(attr), isRead };
    }

    /**
     * The return class of a getter, the parameter class of a setter.
     */
    public static Class<?> getValueClass(Method method, boolean isRead)
    {
        return isRead ? method.getReturnType() : method.getParameterTypes()[0];
    }

    /**
     * As getValueClass, with generic type arguments kept.
     */
    public static Type getGenericValueClass(Method method, boolean isRead)
    {
        return isRead ? method.getGenericReturnType() : method.getGenericParameterTypes()[0];
    }
}
