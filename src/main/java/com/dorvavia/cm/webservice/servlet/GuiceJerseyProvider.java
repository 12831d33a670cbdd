/*
 * Lets Jersey satisfy Guice @Inject targets. For a target that is a plain Class, it returns an
 * Injectable that asks the Guice injector for an instance on each getValue call. For any other
 * type, it returns null.
 */
package com.dorvavia.cm.webservice.servlet;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.reflect.Type;

/**
 * Jersey injectable provider that resolves Guice {@link Inject} annotated
 * dependencies of class type with instances from the Guice injector.
 */
public class GuiceJerseyProvider implements InjectableProvider<Inject, Type> {

    /**
     * Never assigned in this class, yet getValue dereferences it, so it has to be set before any
     * injection runs.
     */
    protected Injector injector;
    
    public GuiceJerseyProvider() {
    }

    public Injectable<?> getInjectable(ComponentContext ic, Inject a, final Type targetType) {
        if (!(targetType instanceof Class))
            return null;

        Injectable<?> injectable = new Injectable<Object>() {

            public Object getValue() {
                return injector.getInstance((Class<?>) targetType);
            }
        };
        return injectable;

    }

    public ComponentScope getScope() {
        return ComponentScope.Singleton;
    }
}
