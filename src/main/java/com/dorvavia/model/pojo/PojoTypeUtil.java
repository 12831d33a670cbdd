package com.dorvavia.model.pojo;

import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypePojo;

import java.util.logging.Logger;

/**
 * Factory helpers for ModelTypePojo. The create methods only build the type, while the register
 * methods also add it to the domain.
 */
public class PojoTypeUtil
{
    protected static final String CLASS = PojoTypeUtil.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Create a simple pojo type.
     *
     * <p>Simple pojo types only require that a bean class is provided;
     * they have neither a public nor a store interface.
     */
    public static ModelType createSimplePojoType(ModelDomain domain,
    		Class<?> pojoBeanClass)
    {
        // Simple types pass null for both interfaces.
        ModelType result = new ModelTypePojo(domain, pojoBeanClass, null, null);
        return result;
    }

    /**
     * Create a normal pojo type.
     */
    public static ModelType createPojoType(ModelDomain domain,
    		Class<?> pojoBeanClass, Class<?> pojoPublicInterface)
    {
        // Only the public interface is required here, and the store interface is passed as null.
        if (pojoPublicInterface == null) {
            throw new IllegalArgumentException("Public interface must not be null");
        }

        ModelType result = new ModelTypePojo(domain, pojoBeanClass,
        		pojoPublicInterface, null);

        return result;
    }

    /**
     * Create a complex pojo type.
     */
    public static ModelType createComplexPojoType(ModelDomain domain,
    		Class<?> pojoBeanClass, Class<?> pojoPublicInterface,
    		Class<?> pojoStoreInterface)
    {
        // Both interfaces are required, so a complex type never ends up with a null interface.
        if (pojoPublicInterface == null) {
            throw new IllegalArgumentException("Public interface must not be null");
        }

        if (pojoStoreInterface == null) {
            throw new IllegalArgumentException("Store interface must not be null");
        }

        ModelType result = new ModelTypePojo(domain, pojoBeanClass,
                pojoPublicInterface, pojoStoreInterface);

        return result;
    }

    /**
     * Creates a simple pojo type and adds it as a model type to the
     * domain.
     */
    public static ModelType registerSimplePojoType(ModelDomain domain,
    		Class<?> pojoBeanClass)
    {
        ModelType result = createSimplePojoType(domain, pojoBeanClass);

        // Registration happens only after creation succeeds, so a rejected argument leaves the
        // domain unchanged.
        domain.addModelType(result);

        return result;
    }

    /**
     * Creates a pojo type and adds it as a model type to the
     * domain.
     */
    public static ModelType registerPojoType(ModelDomain domain,
    		Class<?> pojoBeanClass, Class<?> pojoPublicInterface)
    {
        ModelType result = createPojoType(domain, pojoBeanClass, pojoPublicInterface);

        domain.addModelType(result);

        return result;
    }

    /**
     * Creates a complex pojo type and adds it as a model type to the
     * domain.
     */
    public static ModelType registerComplexPojoType(ModelDomain domain,
    		Class<?> pojoBeanClass, Class<?> pojoPublicInterface,
    		Class<?> pojoStoreInterface)
    {
        // These checks repeat those in createComplexPojoType, so null interfaces are rejected
        // before the domain is touched.
        if (pojoPublicInterface == null) {
            throw new IllegalArgumentException("Public interface must not be null");
        }

        if (pojoStoreInterface == null) {
            throw new IllegalArgumentException("Store interface must not be null");
        }

        ModelType result = createComplexPojoType(domain, pojoBeanClass,
        		pojoPublicInterface, pojoStoreInterface);

        domain.addModelType(result);

        return result;
    }
}
