package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * BeanModel implements getBean, which gives access to bean controlled
 * by model type. Model type is generated on the fly if none is provided.
 */
@PublicApi
public class BeanModel
    extends ModelBase
{
    /**
     * Create BeanModel based on bean. If bean has no corresponding ModelType, one is created.
     * This constructor take possession of bean, so use clone if necessary.
     */
    public BeanModel (ModelDomain modelDomain, Object bean, boolean useWeakReference)
    {
        // Passes createType true, so a ModelType is built from the bean's class when the domain
        // has none by that name.
        this(modelDomain, bean, (Class)null, (ModelType) null, true, useWeakReference);
    }

    public BeanModel (ModelDomain modelDomain, Object bean)
    {
        this(modelDomain, bean, false);
    }

    /**
     * Create BeanModel based on bean. ModelType has to be provided.
     */
    public BeanModel (ModelDomain modelDomain, ModelType modelType, Object bean, boolean useWeakReference)
    {
        // The given ModelType is used as is and nothing is created. _beanClass and _beanClassName
        // stay null here and in the ModelStore constructor.
        super(modelDomain, modelType, new ModelStoreInBean(bean, useWeakReference));
    }

    /**
     * Create BeanModel on the given model store
     */
    public BeanModel(ModelDomain modelDomain, ModelType modelType, ModelStore modelStore)
    {
        super(modelDomain, modelType, modelStore);
    }

    /**
     * Create BeanModel based on bean. If bean has no corresponding ModelType, one is created.
     * This constructor take possession of bean, so use clone if necessary.
     */
    public BeanModel(ModelDomain modelDomain, ModelType modelType, Object bean)
    {
        // A null modelType is looked up by the bean's runtime class name, and created if not
        // found.
        this (modelDomain, bean, null, modelType, true, false);
    }

    /**
     * Create BeanModel based on bean.
     *
     * @param bean controlled bean
     * @param beanClass if != null, used for modelTypeName if none is given
     * @param modelTypeName if != null, name of the ModelType to look up
     * @param createType if true, OK to create ModelType on the fly if none exists
     */
    public BeanModel (ModelDomain modelDomain, Object bean, Class beanClass, String modelTypeName, boolean createType, boolean useWeakReference)
    {
        // The lookup name comes from modelTypeName first, then beanClass, then the bean's runtime
        // class, so bean must be non-null when both are null. A failed lookup passes null on, and
        // the next constructor retries by class name.
        this (modelDomain, bean, beanClass,
              modelDomain.
              getModelType( modelTypeName != null ?
                            modelTypeName :
                            (beanClass != null ?
                             beanClass.getName() :
                             bean.getClass().getName())),
              createType, useWeakReference);
    }

    /**
     * Create BeanModel based on bean.
     *
     * @param bean controlled bean
     * @param beanClass if != null, used for modelTypeName if none is given
     * @param modelType if == null, looked up by bean class name
     * @param createType if true, OK to create ModelType on the fly if none exists
     */
    public BeanModel (ModelDomain modelDomain, Object bean, Class beanClass, ModelType modelType, boolean createType, boolean useWeakReference)
    {
        // Starts without a type because the type can only be resolved once _beanClass is known.
        super(modelDomain, null, new ModelStoreInBean(bean, useWeakReference));
        // An explicit beanClass, such as an interface or superclass, overrides the runtime class
        // for both type naming and ModelTypePojo creation.
        if (beanClass != null) {
            _beanClass = beanClass;
        }else {
            _beanClass = bean.getClass();
        }

        _beanClassName = _beanClass.getName();

        String modelTypeName = null;
        if (modelType != null) {
            modelTypeName = modelType.getName();
        }else if (_beanClassName != null) {
            modelTypeName = _beanClassName;
        }

        // A domain lookup happens only when no ModelType was passed in.
        if (modelType == null && modelTypeName != null && modelDomain != null) {
            modelType = modelDomain.getModelType(modelTypeName);
        }

        if (modelType != null) {
            setModelType(modelType);
        }else {
            // If no type exists and createType is false, the model is left without a ModelType.
            if (createType) {
                ModelTypePojo mtc = new ModelTypePojo(modelDomain, modelTypeName, _beanClass, null, null);
                setModelType(mtc);
            }
        }
    }

    public Object getBean ()
    {
        return ((ModelStoreInBean) getModelStore()).getBean();
    }

    /**
     * Transient, so it is not serialized. _beanClassName is kept.
     */
    protected transient Class  _beanClass;
    protected String           _beanClassName;
}
