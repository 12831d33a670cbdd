/*
 * Lets one dynamic proxy implement interfaces by delegating to an ordered list of handler objects.
 * invoke first serves Object methods on itself. It then uses the first handler that is an instance
 * of the method's declaring type, then the first handler with a public method of the same name and
 * parameter types. When none of these applies, it uses the optional fallback InvocationHandler, or
 * throws a RuntimeException. Handler order therefore decides which object answers.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Proxy that provides a set of object to implement a given interface.
 * The first object that implements the invoked method provides the
 * result to the rest of the world.
 */
@PublicApi
public class FallbackProxy 
    implements InvocationHandler
{
    protected FallbackProxy() {
    }
      
    /**
     * Handlers are kept in insertion order, and that order sets their priority in invoke.
     */
    protected void addHandler(Object b) {
        _beans.add(b);
    }

    /**
     * Create a proxy based on a list of given objects. The proxy
     * has a set of interfaces defined by interfaceName and returns
     * only the first object that actually responds to an invocation.
     *
     * @return bean of type interfaceName or null if the proxy could not be created
     */
    public static Object create(String interfaceName, Object[] handlers) throws Exception {
        // A failed class lookup propagates as an exception.
        Class beanInterface = ModelTypeAbstract.getClass(interfaceName);
        return create (new Class[] { beanInterface }, handlers);
    }

    /**
     * Any failure, such as a class that is not an interface, returns null instead of throwing.
     */
    public static Object create(Class[] interfaces, Object[] handlers) {
        try {
            FallbackProxy fallbackProxy = new FallbackProxy();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (int index = 0; index < handlers.length; index ++) {
                fallbackProxy.addHandler(handlers[index]);
            }
            return Proxy.newProxyInstance (loader, interfaces, fallbackProxy);
        }catch (Exception ex) {
            return null;
        }
    }

    public boolean equals(Object other) {
        // A proxy argument is replaced by its handler, so a handler equals itself and any proxy
        // built on it.
        if (other != null && Proxy.isProxyClass(other.getClass())) {
            other = Proxy.getInvocationHandler(other);
        }
        return super.equals(other);
    }

    public Object invoke(Object proxy, Method m, Object[] args)
        throws Throwable
    {
        try {

            // toString, equals and hashCode forwarded by the proxy are declared by Object, so they
            // run on this handler.
            if (m.getDeclaringClass().isInstance(this)) {
                return m.invoke(this, args);
            }
        
            Iterator beanIterator = _beans.iterator();
            while (beanIterator.hasNext()) {
                Object bean = beanIterator.next();
                // First pass: the first handler that actually implements the method's declaring
                // interface.
                if (m.getDeclaringClass().isInstance(bean)) {
                    return m.invoke(bean, args);
                }
            }

            // Second pass matches by signature only. getMethod finds public methods, including
            // inherited ones, on a handler that does not implement the interface.
            Iterator fallbackIterator = _beans.iterator();
            while (fallbackIterator.hasNext()) {
                Object fallbackBean = fallbackIterator.next();
                Method beanMethod = null;
                try {
                    beanMethod = fallbackBean.getClass().getMethod(m.getName(), m.getParameterTypes());
                }catch (NoSuchMethodException nsme) {
                    /* ignored */
                }
                if (beanMethod != null) {
                    return beanMethod.invoke(fallbackBean, args);
                }
            }

            return invokeInternal(proxy, m, args);
        }catch (InvocationTargetException ite) {
            Throwable exception = ite.getCause();
            // The method's own exception is rethrown instead of the reflective wrapper.
            throw (exception != null) ? exception : ite;
        }
    }

    public String toString() {
        // A single handler speaks for the proxy. Several handlers are listed in order inside
        // "FallbackProxy{...}".
        if (_beans.size() == 1) {
            return _beans.get(0).toString();
        }else {
            StringBuffer buf = new StringBuffer();
            buf.append("FallbackProxy{");
            for (Iterator i = _beans.iterator(); i.hasNext(); ) {
                Object bean = i.next();
                buf.append(bean.toString());
                if (i.hasNext()) {
                    buf.append(",");
                }
            }
            buf.append("}");
            return buf.toString();
        }
    }

    /**
     * Receives every call that no handler can serve. Without one, such calls throw.
     */
    public void setFallbackInvocationHandler(InvocationHandler fallbackInvocationHandler)
    {
        this._fallbackInvocationHandler = fallbackInvocationHandler;
    }

    protected Object invokeInternal(Object proxy, Method m, Object[] args)
        throws Throwable
    {
        if (_fallbackInvocationHandler != null)
        {
            return _fallbackInvocationHandler.invoke(proxy, m, args);
        }
        
        throw new RuntimeException("no handler for " + m);
    }

    protected ArrayList _beans = new ArrayList();
    protected InvocationHandler _fallbackInvocationHandler;

}
