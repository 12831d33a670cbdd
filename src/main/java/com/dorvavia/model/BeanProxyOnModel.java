/*
 * Makes a Model look like a Java bean. The create methods build a dynamic proxy over bean
 * interfaces, taken from a ModelTypePojo or from the class named in the "p.beanClass" attribute.
 * Each getter or setter call on the proxy reaches invoke, which maps the method to an attribute
 * name and then reads or writes that attribute on the held model. Calls to Object methods such as
 * toString and equals run on the handler itself.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/**
 * BeanProxyOnModel implements java.lang.reflect.InvocationHandler
 * as a bean proxy to an underlying model. Bean property accesses are
 * redirected as model attribute accesses.
 */
@PublicApi
public class BeanProxyOnModel
    implements InvocationHandler
{
    /**
     * Interfaces come from the model type when it is a ModelTypePojo, and such a type with no
     * public interfaces yields null rather than a proxy. Any other model must name its bean class
     * in the "p.beanClass" attribute, or a RuntimeException is thrown.
     */
    public static Object create (Model model) {
        String beanClassName = null;
        ModelType mt = model.getModelType();

        if (mt instanceof ModelTypePojo) {
                Class[] interfaces = ((ModelTypePojo) mt).getPublicInterfaces();
                if (interfaces != null && interfaces.length > 0) {
                    return create (model, interfaces);
                }else {
                    return null;
                }
        }

        beanClassName = (String) model.getAttribute("p.beanClass");
        if (beanClassName == null) {
            throw new RuntimeException("Model of type " + (mt != null ? mt.getName() : "null") + " has unknown bean class");
        }
        // Any exception in this block, including one raised while building the proxy, is rethrown
        // as "No such class".
        try {
            Class beanClass = ModelTypeAbstract.getClass(beanClassName);
            // An interface is proxied directly. A concrete class is first wrapped in a
            // ModelTypeBean to collect its public interfaces, because Proxy can only implement
            // interfaces.
            if (beanClass.isInterface()) {
                return create (model, new Class[] {beanClass});
            }else {
                return create (model, beanClass);
            }
        }catch (Exception ex) {
            throw new RuntimeException ("No such class " + beanClassName, ex);
        }
    }

    /**
     * Reads the bean class from the type's static attribute and builds a proxy with no model. For
     * a concrete class, only the interfaces it declares directly (Class.getInterfaces) are used. A
     * model must be supplied through setModel on the proxy's handler before property calls can
     * work.
     */
    public static Object create (ModelType mt) {
        String beanClassName = (String) mt.getStaticAttribute("p.beanClass");
        if (beanClassName == null) {
            throw new RuntimeException("Model of type " + (mt != null ? mt.getName() : "null") + " has unknown bean class");
        }
        try {
            Class beanClass = ModelTypeAbstract.getClass(beanClassName);
            Class[] interfaces = beanClass.isInterface() ? new Class[] {beanClass} : beanClass.getInterfaces();
            return create (null, interfaces);
        }catch (Exception ex) {
            throw new RuntimeException ("No such class " + beanClassName, ex);
        }
    }

    public static Object create (Model model, Class beanClass) {
        ModelTypePojo     mtb = new ModelTypeBean(model.getModelDomain(), null, beanClass, null, true);
        return create(model, mtb.getPublicInterfaces());
    }

    /**
     * The thread's context class loader defines the proxy class, so every interface must be
     * visible to it.
     */
    public static Object create (Model model, Class[] interfaces) {
        BeanProxyOnModel proxyHandler = new BeanProxyOnModel(model);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Proxy.newProxyInstance (loader, interfaces, proxyHandler);
    }


    protected BeanProxyOnModel(Model model) {
        _model     = model;
        // Cache from each proxied Method to its attribute info, filled lazily by invoke.
        _attrNames = new HashMap<Method, Object[]>();
    }

    public String toString() {
        return "BeanProxyOnModel(" +
            ( _model != null ?
              (_model.getModelType() != null ? _model.getModelType().getName() : "") :
              "" ) +
            ")";
    }

    /**
     * A proxy argument is replaced by its handler, so a handler equals itself and any proxy built
     * on it. Otherwise Object.equals identity applies.
     */
    public boolean equals(Object other) {
        if (other != null && Proxy.isProxyClass(other.getClass())) {
            other = Proxy.getInvocationHandler(other);
        }
        return super.equals(other);
    }


    public Model getModel() {
        return _model;
    }

    /**
     * Replaces the backing model, so later calls through an existing proxy use the new one.
     */
    public void setModel(Model model) {
        _model = model;
    }

    public Object invoke(Object proxy, Method m, Object[] args)
        throws Throwable
    {
        Object attrName;
        Boolean isRead;
        try {
            // Methods declared by Object or by this handler's own types, such as toString, equals
            // and hashCode forwarded by the proxy, run on the handler instead of mapping to
            // attributes.
            if (m.getDeclaringClass().isInstance(this)) {
                return m.invoke(this, args);
            }else {
                // Attribute info is an array of the attribute name and a Boolean read flag. It is
                // looked up once per Method and then cached, while a method that maps to nothing
                // is not cached and fails on every call.
                Object[] attrInfo = _attrNames.get(m);
                if (attrInfo == null) {
                    attrInfo = BeanUtil.getAttributeName(m);
                    if (attrInfo != null) {
                        _attrNames.put(m, attrInfo);
                    }
                }
                if (attrInfo == null) {
                    throw new RuntimeException("method " + m + " doesn't map to Model");
                }
                attrName = attrInfo[0];
                isRead   = (Boolean) attrInfo[1];
                // Getter path: the attribute value is passed through _transform when one is set.
                if (isRead) {
                    Object attrValue = _model.getAttribute((String) attrName);
                    if (_transform != null) {
                        return _transform.toStore(attrValue);
                    }else {
                        // Without a transform, a nested Model whose type is a ModelTypePojo is
                        // returned as its "_data" attribute instead of the Model wrapper.
                        if (attrValue instanceof Model) {
                            if (((Model) attrValue).getModelType() instanceof ModelTypePojo) {
                                return ((Model) attrValue).getAttribute("_data");
                            }
                        }
                        return attrValue;
                    }
                } else {
                    // Setter path: only a ModelWrite can take the value in args[0]. The
                    // attribute's own ModelType, when known, lets the transform convert the
                    // argument back into model form.
                    if (_model instanceof ModelWrite) {
                        ModelWrite mw = (ModelWrite) _model;
                        ModelType mt = null;
                        if (mw.getModelType() != null) {
                            mt = mw.getModelType().getAttributeType((String) attrName);
                        }
                        Object asModel = args[0];
                        if (_transform != null) {
                            asModel = _transform.fromStore(mt, args[0]);
                        }

                        mw.setAttribute((String) attrName, asModel);
                        // For setters declared void, the proxy discards this return value.
                        return void.class;
                    }else {
                        throw new RuntimeException("underlying model is read only");
                    }
                }
            }
        }catch (InvocationTargetException ite) {
            Throwable exception = ite.getCause();
            throw (exception != null) ? exception : ite;
        }
    }

    protected Model     _model;
    protected HashMap<Method, Object[]>   _attrNames;

    /**
     * Optional value converter used by invoke in both directions. When it is null, values pass
     * through unchanged, apart from the "_data" unwrapping on reads.
     */
    protected ModelStoreTransform _transform;
}
