/*
 * Evaluates to the result of calling a reflected method on a fixed bean with fixed arguments, each
 * time get is called; set always throws.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Method;

@PublicApi
public class DynamicEvalInvoke
    implements DynamicEval
{
    /**
     * Null arguments suit a method with no parameters.
     */
    public DynamicEvalInvoke(Method m, Object bean) {
        this (m, bean, null);
    }

    public DynamicEvalInvoke(Method m, Object bean, Object[] args) {
        _method = m;
        _bean   = bean;
        _args   = args;
    }

    public void set(Object v) {
        throw new RuntimeException("DynamicEvalInvoke.set(Object) not implemented");
    }

    public Object get() {
        try {
            return _method.invoke(_bean, _args);
        }catch (Exception ex) {
            // Any failure, including an exception thrown by the method itself, is wrapped in a
            // RuntimeException.
            throw new RuntimeException("Dynamic eval failed for method " + _method + " args=" + _args, ex);
        }
    }

    protected Method   _method;
    protected Object   _bean;
    protected Object[] _args;
}
