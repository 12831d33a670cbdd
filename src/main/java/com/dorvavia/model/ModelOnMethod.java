/*
 * Exposes a method of a target object that takes one String as a Model's getAttribute: each lookup
 * invokes that method reflectively with the attribute name. The other Model methods return null,
 * and getModel casts getChild's null result.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Method;

/**
 * Map Model attribute access to a method that takes the attribute name.
 *
 * Supports only getAttribute().
 */
@PublicApi
public class ModelOnMethod implements Model
{
    protected Method _getMethod;
    protected Object _target;

    public ModelOnMethod(Object target, Method getMethod)
    {
        _target = target;
        _getMethod = getMethod;
    }

    /**
     * @param methodName a method that takes a String as only argument.
     */
    public ModelOnMethod(Object target, String methodName)
            throws Exception
    {
        _target = target;
        Class cl = target.getClass();
        // getMethod finds only a public method taking exactly one String and throws
        // NoSuchMethodException otherwise.
        _getMethod = cl.getMethod(methodName, new Class[] { String.class });
    }

    public Object getId() {
        return null;
    }

    public String getPath() {
        return null;
    }

    public ModelType getModelType() {
        return null;
    }

    public ModelDomain getModelDomain() {
        return null;
    }

    public ModelStore getModelStore() {
        return null;
    }

    public String[] getAttributeNames() {
        return null;
    }

    public Object getAttribute(String name) {
        try {
            return _getMethod.invoke(_target, new Object[] { name });
        }
        catch (Exception e) {
            throw new RuntimeException("invoke failed for method "+_getMethod+" args="+name, e);
        }
    }

    public Object getChild(String name) {
        return null;
    }

    public Model getModel(String name) throws ClassCastException {
        return (Model)getChild(name);
    }
}
