package com.dorvavia.common.bean;

import com.dorvavia.common.lang.ExceptionUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeanUtil {
    /**
     * Puts all attributes of an object (must be a bean) into a map.
     * 
     * @param target
     *            if not <code>null</code>, we will use this map, otherwise we
     *            create a new HashMap.
     * @param prefix
     *            if not <code>null</code>, this will be prepended before each
     *            attribute.
     * @return The attribute map.
     */
    @SuppressWarnings("unchecked")
    public static Map putAttributes(Map target, String prefix, Object bean) {
        return putAttributes(target, prefix, bean, null);
    }

    /**
     * Like {@link #putAttributes(Map, String, Object)} but reads the get
     * methods of <code>beanClass</code>, or of the bean's class if
     * <code>null</code>.
     */
    @SuppressWarnings("unchecked")
    public static Map putAttributes(Map target, String prefix, Object bean,
            Class beanClass) {
        // A null bean becomes a plain Object. With no beanClass, all its public methods belong to
        // Object and are filtered out, so nothing is added.
        if (bean == null) {
            bean = new Object();
        }

        if (target == null) {
            target = new HashMap();
        }

        if (prefix == null) {
            prefix = "";
        }

        if (beanClass == null) {
            beanClass = bean.getClass();
        }

        // getMethods includes inherited public methods in no fixed order. isFoo and getFoo both
        // map to "Foo", and whichever comes later overwrites the other.
        Method[] beanMethods = beanClass.getMethods();

        for (int m = 0; m < beanMethods.length; m++) {
            Method beanMethod = beanMethods[m];

            String attributeName = getAttributeName(beanMethod);

            if (attributeName != null) {
                String attribute = prefix + attributeName;

                try {
                    // Some paranoia is needed here, we dare not trust the
                    // object we
                    // have to put attributes of.
                    target.put(attribute, beanMethod.invoke(bean, null));
                } catch (Throwable t) {
                    target.put(attribute, ExceptionUtil.getStackTrace(t));
                }
            }
        }

        return target;
    }

    /**
     * @return <code>null</code> if the method is not a bean-valid get method,
     *         otherwise the attribute name.
     */
    public static String getAttributeName(Method method) {
        String attributeName = null;

        if (isBeanMethod(method)) {
            String methodName = method.getName();

            // Any name starting with "is" counts, and the name keeps its case: getFoo gives "Foo",
            // not "foo".
            if (methodName.startsWith("is")) {
                attributeName = methodName.substring(2);
            } else if (methodName.startsWith("get")) {
                attributeName = methodName.substring(3);
            }
        }

        return attributeName;
    }

    /**
     * Gets Java bean set methods from a class.
     */
    public static Method[] getSetMethods(Class beanClass) {
        List beanSetMethods = new ArrayList();

        Method[] methods;
        try {
            // A null class yields no methods.
            methods = (beanClass == null ? new Method[0] : beanClass
                    .getMethods());
        } catch (Error e) {
            // Errors are printed and then rethrown unchanged.
            e.printStackTrace();
            throw e;
        }

        for (int i = 0; i < methods.length; i++) {
            if (isBeanSetMethod(methods[i])) {
                beanSetMethods.add(methods[i]);
            }
        }

        return (Method[]) beanSetMethods.toArray(new Method[beanSetMethods
                .size()]);
    }

    /**
     * @return <code>true</code> iff the method is a non-void get method without
     *         arguments.
     */
    public static boolean isBeanMethod(Method method) {
        // "is" getters are not required to return boolean, only non-void.
        return mightBeBeanMethod(method)
                && method.getParameterTypes().length == 0
                && !void.class.equals(method.getReturnType())
                && (method.getName().startsWith("is") || method.getName()
                        .startsWith("get"));
    }

    /**
     * @return <code>true</code> if setter
     */
    public static boolean isBeanSetMethod(Method method) {
        return mightBeBeanMethod(method)
                && method.getParameterTypes().length == 1
                && void.class.equals(method.getReturnType())
                && method.getName().startsWith("set");
    }

    private static boolean mightBeBeanMethod(Method method) {
        // Methods declared by Object, such as getClass, are excluded, so there is never a "Class"
        // attribute.
        return method != null && Modifier.isPublic(method.getModifiers())
                && !Object.class.equals(method.getDeclaringClass());
    }

    /**
     * Return attribute name from     
     * @param method
     *            set method of, for example, setFoo(Foo foo)
     * @return name of set method, 
     *         for example, <code>foo</code> for setFoo
     *         or null if method is not of the right type
     */
    public static String getAttributeNameBySet(Method method) {
        String attributeName = null;
        if (isBeanSetMethod(method)) {
            attributeName = method.getName().substring(3);
        }
        // setFoo gives "foo". A method named just "set" gives an empty string, returned as is.
        if (attributeName != null && attributeName.length() > 0) {
            attributeName = attributeName.substring(0, 1).toLowerCase() +
            attributeName.substring(1);
        }
        return attributeName;
    }

}
