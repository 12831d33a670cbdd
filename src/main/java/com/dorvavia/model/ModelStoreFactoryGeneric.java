package com.dorvavia.model;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.impl.BeanInstanceProvider;
import com.dorvavia.model.impl.BeanInstanceProviderGeneric;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates instances of ModelStore, given a ModelType.
 */
@PublicApi
public class ModelStoreFactoryGeneric implements ModelStoreFactory
{
    /**
     * Passed to every ModelStoreInBean created here as its child store flag.
     */
    private boolean _beanChildStore = true;
    private BeanInstanceProvider _beanProvider = new BeanInstanceProviderGeneric();
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Default constructor with:
     * - child stores in beans enabled.
     * - using BeanInstanceProviderGeneric
     *
     * @see #ModelStoreFactoryGeneric(boolean)
     */
    public ModelStoreFactoryGeneric()
    {
        this(true);
    }

    /**
     * Constructs a store factory.
     * See #newModelStore() for details.
     */
    public ModelStoreFactoryGeneric(boolean cisb)
    {
        _beanChildStore = cisb;
    }

    ModelStoreFactoryGeneric(BeanInstanceProvider p,
                             boolean childStoreInBeans)
    {
        _beanChildStore = childStoreInBeans;
        _beanProvider = p;
    }

    /**
     * Creates instances of ModelStore given ModelType.
     * Default is ModelStoreInMap.
     * ModelStore is not produced for basic and reference types, where null is returned.
     * If bean class is named in ModelType,
     * it is attempted to create an instance of this class, and for this a ModelStoreInBean
     * is returned.

     * The child store flag given to the constructor is passed on to the
     * created ModelStoreInBean instances.

     * Override this method to plugin other ModelStore store factories.
     * @see ModelStoreInVector
     * @see ModelStoreInMap
     * @see ModelStoreInBean
     */
    public ModelStore newModelStore(ModelType mt, String path, ModelStore parentStore)
    {
        ModelStore ms = null;
        // Basic and reference types get no store, so callers must handle null.
        if (mt.isBasic()) {
            ms = null;
        } else if (mt.isArray()) {
            // A type that can create its own instances supplies the store of a fresh instance. If
            // that yields nothing, the list store is used.
            if (mt instanceof ModelInstanceFactory) {
                ms = newInstance((ModelInstanceFactory) mt, mt.getName());
                if (ms != null) {
                    return ms;
                }
            }
            ms = new ModelStoreInVector();
        } else if (mt.isReference()) {
            ms = null;
        } else if (mt instanceof ModelTypePojo) {
            ModelTypeCompound mcb = (ModelTypeCompound)mt;
            // The bean class comes from the static attribute "p.beanClass". Without it, or when no
            // bean can be made, data goes to a map store.
            String beanclass = (String)mcb.getStaticAttribute("p.beanClass");
            if (beanclass!=null){
                Object bean = null;
                try {
                    Class beanClass = ModelTypeAbstract.getClass(beanclass);
                    bean = _beanProvider.newInstance(beanClass);
                } catch (ClassNotFoundException e) {
                    // Only a missing class is handled here: it is logged at FINE and leads to the
                    // map store.
                    LOG.log(Level.FINE, e.getMessage(), e);
                }
                if (bean!=null){
                    // The bean is held by a strong reference, so it stays alive as long as the
                    // store.
                    return new ModelStoreInBean(bean, false, _beanChildStore);
                } else {
                    return new ModelStoreInMap();
                }
            } else {
                return new ModelStoreInMap();
            }
         
        } else {
            ms = new ModelStoreInMap();
        }
        return ms;
    }

    /**
     * Returns null on instantiation failure so the caller can fall back to a list store. Failures
     * are logged at FINE only.
     */
    private <T> ModelStore newInstance(ModelInstanceFactory<T> mt, String path)
    {
        try {
            return mt.newModelWrite(mt.newInstance()).getModelStore();
        } catch (InstantiationException e) {
            LOG.log(Level.FINE, e.getMessage(), e);
        } catch (IllegalAccessException e) {
            LOG.log(Level.FINE, e.getMessage(), e);
        }
        return null;
    }

    public ModelWrite newModelWrite(ModelType mt, ModelStore store, String path)
    {
        ModelWrite m;
        if (store instanceof ModelStoreInVector) {
            m = new ModelListBase(mt.getModelDomain(), mt, store);
        } else {
            m = new ModelBase(mt, store);
        }

        // A store holding a live bean is wrapped in PojoAsModel. The path is set afterwards so the
        // returned wrapper carries it.
        if ((store instanceof ModelStoreInBean)&&((ModelStoreInBean) store).getBean()!=null){
            m= new PojoAsModel(m, ((ModelStoreInBean) store).getBean());
        }
        m.setPath(path);
        return m;
    }
}
