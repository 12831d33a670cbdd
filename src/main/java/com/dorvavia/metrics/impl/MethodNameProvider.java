package com.dorvavia.metrics.impl;

import com.dorvavia.common.lang.ObjectUtil;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A helper class that assigns a unique operation name to each method
 * of a class. Equality is based on the class only.
 *
 */

class MethodNameProvider
{
    private Class<?> _class;
    private Map<Method,String> _methods;
    private Set<String> _allNames;
    
    public MethodNameProvider(Class<?> cl) {
        _class = cl;
        _methods = new ConcurrentHashMap<Method,String>();
        _allNames = new HashSet<String>();
    }    

    public int hashCode() {
        return ObjectUtil.hash(_class);
    }

    public boolean equals(Object o) {
        if (o instanceof MethodNameProvider) {
            return ObjectUtil.equals(_class, ((MethodNameProvider)o)._class);
        }
        else {
            return false;
        }
    }

    /**
     * A method gets the same name on every call. The second lookup under the lock on _methods
     * makes concurrent first calls assign a single name.
     */
    public String getMethodName(Method m) {
        String name = _methods.get(m);
        if (name == null) {
            synchronized(_methods) {
                name = _methods.get(m);
                if (name == null) {
                    name = add(m);
                }
            }
        }
        return name;
    }

    /**
     * Overloads get distinct names. The first is "foo", a later one is "foo(2)" by parameter
     * count, and if that is taken too it is "foo-N", where N is how many names exist, e.g.
     * "foo-5".
     */
    private String add(Method m) {
        String name = makeBaseName(m);
        if (_allNames.contains(name)) {
            Class<?>[] params = m.getParameterTypes();
            String candidate = name + '(' + params.length + ')';
            if (!_allNames.contains(candidate)) {
                name = candidate;
            }
            else {
                name = name + '-' + _allNames.size();
            }
        }

        _allNames.add(name);
        _methods.put(m, name);
        return name;
    }
    
    /**
     * Computes the base name for this method. The default implementation uses
     * the method name for all methods.
     * 
     * @param m
     *            the method to get the name for.
     * @return the method name.
     */
    private String makeBaseName(Method m) {
        // no parameter or return value in method name.
        return m.getName();
    }
}
