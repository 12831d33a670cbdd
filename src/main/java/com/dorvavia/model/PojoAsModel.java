package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A Model on a plain Java object (pojo). Reads and writes go to the model on the pojo; with a
 * transform, attribute values are handed out as models and stored back as plain values.
 */
@PublicApi
public class PojoAsModel extends ModelIntercepting
{
    /**
     * Read directly by ModelStorePojoTransform.toStore.
     */
    Object _pojo;

    protected ModelStoreTransform _transform;
    protected ModelFactory _factory;

    public PojoAsModel(ModelStorePojoTransform transform, ModelFactory factory, Model m, Object pojo)
    {
        super(m);
        _transform = transform;
        _factory = factory;
        _pojo = pojo;
    }

    /**
     * A model already on pojo, with the pojo transform of its domain.
     */
    public PojoAsModel(Model m, Object pojo)
    {
        this(new ModelStorePojoTransform(m != null ? m.getModelDomain() : null), null, m, pojo);
    }

    /**
     * Builds the model on pojo from its bean type in domain. A Model given as pojo is wrapped
     * as it is, with the plain object behind it, if any, as pojo.
     */
    public PojoAsModel(ModelDomain domain, Object pojo)
    {
        this(new ModelStorePojoTransform(domain), null, modelOn(domain, pojo), pojoOf(pojo));
        _modelDomain = domain;
    }

    private static Model modelOn(ModelDomain domain, Object pojo)
    {
        if (pojo == null) {
            return null;
        }
        if (pojo instanceof PojoAsModel) {
            return ((PojoAsModel) pojo)._model;
        }
        if (pojo instanceof Model) {
            return (Model) pojo;
        }
        ModelType mt = domain.getOrCreateModelTypeBean(pojo.getClass(), true);
        Object m = new ModelStorePojoTransform(domain).fromStore(mt, pojo);

        if (m instanceof PojoAsModel) {
            return ((PojoAsModel) m)._model;
        }
        if (m instanceof Model) {
            return (Model) m;
        }
        // basic values have no model of their own
        return new ModelBase(domain, mt, new ModelStoreInBean(pojo));
    }

    private static Object pojoOf(Object pojo)
    {
        if (pojo instanceof Model) {
            return unwrapModelIfPossible((Model) pojo);
        }
        return pojo;
    }

    public Object getPojo()
    {
        return _pojo;
    }

    public Object getAttribute(String name)
    {
        Object v = super.getAttribute(name);

        if (_transform == null || ModelStoreInBean.BEAN_ATTRIBUTE_NAME.equals(name)) {
            return v;
        }
        ModelType mt = getModelType();
        return _transform.fromStore(mt != null ? mt.getAttributeType(name) : null, v);
    }

    public void setAttribute(String name, Object v)
    {
        ModelType at = getModelType() != null ? getModelType().getAttributeType(name) : null;
        // an attribute typed as Model keeps the model itself
        if (_transform != null && (at == null || !Model.class.getName().equals(at.getName()))) {
            v = _transform.toStore(v);
        }
        super.setAttribute(name, v);
    }

    /**
     * The plain object behind m: the pojo of a PojoAsModel, else what ModelStorePojoTransform
     * makes of m (the bean, collection or map it stores, a proxy, or m itself).
     */
    public static Object unwrapModel(Model m)
    {
        if (m == null) {
            return null;
        }
        if (m instanceof PojoAsModel) {
            return ((PojoAsModel) m)._pojo;
        }
        return new ModelStorePojoTransform(m.getModelDomain()).toStore(m);
    }

    /**
     * As unwrapModel, but m itself when it can't be unwrapped.
     */
    public static Object unwrapModelIfPossible(Model m)
    {
        try {
            return unwrapModel(m);
        } catch (RuntimeException e) {
            return m;
        }
    }
}
