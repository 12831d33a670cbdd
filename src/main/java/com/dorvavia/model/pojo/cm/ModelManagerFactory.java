/*
 * Wraps a pojo manager in a model manager that shares that pojo manager's own model domain. The
 * pojo manager is either built from a repository and settings or passed in already built.
 */
package com.dorvavia.model.pojo.cm;

import com.dorvavia.model.manager.ModelManager;
import com.dorvavia.model.pojo.ModelManagerOnPojoManager;
import com.dorvavia.model.pojo.PojoManager;
import com.dorvavia.service.cm.api.server.ContentRepository;

import java.util.logging.Logger;

public class ModelManagerFactory
{
    protected static final String CLASS = ModelManagerFactory.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * The pojo manager gets the default repository-backed model domain from PojoManagerFactory,
     * which is created with persistence off, so added types stay in memory.
     */
    public static ModelManager createModelManager(ContentRepository cr, PojoSettings settings)
    {
        PojoManager pm = PojoManagerFactory.createPojoManager(cr, settings);
        return new ModelManagerOnPojoManager(pm.getModelDomain(), pm);
    }
    
    public static ModelManager createModelManager(PojoManager pojoManager)
    {
        return new ModelManagerOnPojoManager(pojoManager.getModelDomain(), pojoManager);
    }
}
