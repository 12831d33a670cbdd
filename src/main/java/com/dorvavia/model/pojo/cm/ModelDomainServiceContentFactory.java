/*
 * Builds a model domain that can persist its types in a content repository. Its pojo settings use
 * "InputTemplate" as the default major name instead of the "Article" default.
 */
package com.dorvavia.model.pojo.cm;

import com.dorvavia.model.ModelDomainWithPersistence;
import com.dorvavia.model.pojo.cm.impl.ModelDomainServiceContent;
import com.dorvavia.service.cm.api.server.ContentRepository;

import java.util.logging.Logger;

public class ModelDomainServiceContentFactory
{
    protected static final String CLASS = ModelDomainServiceContentFactory.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    

    /**
     * usePersistence decides whether added model types are also written to the repository or only
     * kept in memory.
     */
    public static ModelDomainWithPersistence createModelDomain(String name, ContentRepository cr, boolean usePersistence)
    {
        PojoSettings settings = new PojoSettings();
        settings.setDefaultMajorName("InputTemplate");
        return new ModelDomainServiceContent(name, cr, settings, usePersistence);
    }
}
