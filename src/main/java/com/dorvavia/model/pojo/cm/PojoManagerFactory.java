/*
 * Assembles a caching pojo manager over content-repository storage. The storage is built twice:
 * first only to obtain its default context, then again with a context derived from it. The derived
 * context carries the settings' default major name as its type name and has no security parent.
 * The internal manager combines the model domain, that storage, a store utility, and an annotation
 * processor that applies input templates through the repository's content service.
 */
package com.dorvavia.model.pojo.cm;

import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.pojo.PojoManager;
import com.dorvavia.model.pojo.impl.PojoAnnotationInputTemplateProcessor;
import com.dorvavia.model.pojo.impl.PojoManagerCaching;
import com.dorvavia.model.pojo.impl.PojoManagerImpl;
import com.dorvavia.model.pojo.impl.PojoManagerInternalImpl;
import com.dorvavia.model.pojo.impl.PojoStoreUtilImpl;
import com.dorvavia.model.storage.ContentServiceContext;
import com.dorvavia.model.storage.InputTemplateApplicator;
import com.dorvavia.model.storage.StorageInServiceContent;
import com.dorvavia.service.cm.api.server.ContentRepository;

import java.util.logging.Logger;

public class PojoManagerFactory
{
    protected static final String CLASS = PojoManagerFactory.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public static PojoManager createPojoManager(ContentRepository cr, PojoSettings settings)
    {
        // The model domain built here is created with persistence off, so model types added to it
        // are not written as content.
        return createPojoManager(
                ModelDomainServiceContentFactory.createModelDomain("default content repository model domain", cr, false),
                cr, settings);
    }

    public static PojoManager createPojoManager(ModelDomain md,
            ContentRepository cr, PojoSettings settings)
    {
        StorageInServiceContent s = new StorageInServiceContent(cr, md);

        // The derived context keeps the view id, view time, versioned-data flag and version
        // history of the default one.
        Object context = StorageContextFactory.createStorageContext(s.getDefaultContext(),
                settings.getDefaultMajorName(), null);
        s = new StorageInServiceContent(cr, md, (ContentServiceContext) context);

        PojoManagerImpl pojoManager =
            new PojoManagerImpl(new PojoManagerInternalImpl(md,
                            s,
                            new PojoStoreUtilImpl<>(),
                            new PojoAnnotationInputTemplateProcessor(new InputTemplateApplicator(cr.getContentService()))));
        
        // The cache size comes from settings and is 4096 unless changed.
        return new PojoManagerCaching(pojoManager, settings.getCacheSize());
    }
}
