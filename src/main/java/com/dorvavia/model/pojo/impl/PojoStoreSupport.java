package com.dorvavia.model.pojo.impl;

import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;

/**
 * Provides support for storing basic attributes into {@link ModelStore} instances.
 *
 * @note Implementations must take care of large strings (i.e. >16k). In server that MUST
 * be stored in another format (such as extra cm data).
 *
* @note All implementations must have exactly one constructor, which is the default constructor.
 *
 */
public interface PojoStoreSupport<Context>
{
    /**
     * Loads a basic attribute value from the model store.
     *
     * The modelStorePath must be moved to the correct path before this
     * method is invoked. That is,
     * <code>modelStorePath.isEquivalent(path)</code> must be true.
     *
     * @return loaded value
     *
     * @throws ClassCastException if modelStore value is not of basic type
     * or othwise not compatible.
     */
    Object load (String path,
                 ModelStorePath modelStorePath,
                 ModelDomain domain,
                 PojoStoreUtil<Context> util,
                 Context context)
        throws InstantiationException, IllegalAccessException;

    /**
     * Stores a basic attribute value into the model store.
     *
     * The modelStorePath must be moved to the correct path before this
     * method is invoked. That is,
     * <code>modelStorePath.isEquivalent(path)</code> must be true.
     */
    void store (Model model,
                String path,
                ModelStorePath modelStorePath,
                ModelDomain domain,
                PojoStoreUtil<Context> util,
                Context context);

}
