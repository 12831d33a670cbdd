package com.dorvavia.model;

import com.dorvavia.model.impl.BeanInstanceProvider;

public class ModelStoreFactoryFactory
{
    /**
     * Creates a new ModelStoreFactory
     * @see ModelStoreFactoryGeneric#ModelStoreFactoryGeneric(BeanInstanceProvider, boolean)
     * @return new ModelStoreFactory
     */
    public static ModelStoreFactory newInstance(BeanInstanceProvider p, boolean cisb)
    {
        // The constructor taking a provider is package-private, and this is the way to reach it
        // from outside the package.
        return new ModelStoreFactoryGeneric(p, cisb);
    }
}
