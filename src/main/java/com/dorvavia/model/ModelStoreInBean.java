/*
 * Reads and writes model attributes on one Java object through the getters, setters and fields a
 * ModelTypePojo reports, so a bean can back a model directly. The bean is held strongly or through
 * a weak reference, and every access goes through getBean, so a collected bean makes reads return
 * null. The name _data yields the bean itself, which lets other code unwrap a bean-backed model.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Stores data in any Java bean, using Java bean getter and setter methods.
 */
@PublicApi
public class ModelStoreInBean implements ModelStore
{
    /**
     * Reserved name under which getAttribute returns the bean object itself instead of one of its
     * properties.
     */
    public static final String BEAN_ATTRIBUTE_NAME= "_data";

    protected static final HashMap<Class<?>, Class<?>> _primitiveToObject= new HashMap<Class<?>,Class<?>>();
    static {
        _primitiveToObject.put(Integer.TYPE, Integer.class);
    }

    // Can be either a weak reference to a bean or a bean itself
    protected Object _bean;

    protected boolean _childStore;
    @Deprecated
    protected Class<?> _beanClass;

    /**
     * With weak true only a WeakReference is kept, so the bean can be collected once nothing else
     * holds it.
     */
    public ModelStoreInBean(Object bean, boolean weak, boolean childStore)
    {
        if (weak) {
            _bean= new WeakReference<Object>(bean);
        } else {
            _bean= bean;
        }

        if (bean != null) {
            _beanClass= bean.getClass();
        }

        _childStore= childStore;
    }

    public ModelStoreInBean(Object bean, boolean weak)
    {
        this(bean, weak, true);
    }

    public ModelStoreInBean(Object bean)
    {
        this(bean, false);
    }

    public Object getBean() {
        if (_bean instanceof WeakReference) {
            @SuppressWarnings("unchecked")
            WeakReference<Object> ref= (WeakReference<Object>) _bean;

            return ref.get();
        }

        return _bean;
    }

    public Object getAttribute(ModelType mt, String name, ModelType valueMt)
    {
        // A null or collected bean reads as null for every name, _data included.
        if (getBean() == null) {
            return null;
        }
        if (BEAN_ATTRIBUTE_NAME.equals(name)) {
            return getBean();
        }
        Method m = null;
        try {
            // A type that is not a ModelTypePojo fails this cast, and the catch below rethrows it
            // naming the attribute and both types.
            ModelTypePojo mtb= (ModelTypePojo) mt;
            // A getter wins over a field of the same name; a name with neither returns null.
            m = mtb.getGetMethod(name);
            if (m != null) {
                Object v= m.invoke(getBean());

                return v;
            } else {
                Field f = mtb.getField(name);
                if (f == null) {
                    // no such member
                    return null;
                }
                return f.get(getBean());
            }
        } catch (Exception e) {
            // Reflection failures are rethrown with the attribute, type, bean class and getter in
            // the message.
            if (mt instanceof ModelTypePojo) {
                ModelTypePojo mtb= (ModelTypePojo) mt;
                m = mtb.getGetMethod(name);
                String msg= "EXCEPTION for attribute '" + name +
                    "' type='" + mt.getName() +
                    "' bean.class=" + (getBean() != null ? getBean().getClass().getName() : "null") +
                    "', method='" + (m != null ? (m + "', decClass='" + m.getDeclaringClass() + "'") : "null") +
                    " (" + e.getMessage() + ")";
                throw new RuntimeException(msg, e);
            }
            throw new RuntimeException("name=" + name + ", mt=" + mt
                + (mt != null ? "(" + mt.getClass().getName() + ")" : "") +
                ", valueMt=" + valueMt, e);
        }
    }

    public void setAttribute(ModelType mt, String name, Object value, ModelType valueMt)
    {
        Method m = null;
        try {
            ModelTypePojo mtb = (ModelTypePojo) mt;
            m = mtb.getSetMethod(name);

            if (m != null) {
                Class<?>[] paramType = m.getParameterTypes();
                // Only one-argument setters are invoked. A Model passed where the parameter type
                // does not accept it is replaced by its _data attribute, so a bean-backed model
                // can be assigned to a plain bean property.
                if (paramType.length == 1) {
                    if (value instanceof Model && ! paramType[0].isAssignableFrom(value.getClass())) {
                        Object underlying= ((Model) value).getAttribute("_data");
                        if (underlying != null) {
                            value= underlying;
                        }
                    }
                    m.invoke(getBean(), value);
                }
            } else {
                Field f = mtb.getField(name);
                if (f == null) {
                    // Unlike reads, writing a name with no setter and no field is an error.
                    throw new RuntimeException("No such field: " + name);
                }
                f.set(getBean(), value);
            }
        } catch(Exception e) {
            String msg= "argument type was " + (value == null ? "'can not resolve'" : value.getClass().getName()) +
                " for attr name=" + name + ", method=" + m + " in type " + mt;
            throw new RuntimeException(msg, e);
        }
    }

    public void clear()
    {
        // Calling clear on this store always throws.
        throw new RuntimeException(this + " cannot be operated on");
    }

    public boolean isChildStore()
    {
        return _childStore;
    }
}
