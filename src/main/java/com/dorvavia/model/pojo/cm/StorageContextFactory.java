/*
 * Derives a new content service context from an existing one. It keeps the view id, view time,
 * versioned-data flag and version history, and replaces the type name and security parent.
 */
package com.dorvavia.model.pojo.cm;

import com.dorvavia.model.storage.ContentServiceContext;
import com.dorvavia.service.cm.api.ContentId;

import java.util.logging.Logger;

public class StorageContextFactory
{
    protected static final String CLASS = StorageContextFactory.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);


    public static Object createStorageContext(Object oldContext, String typeName, ContentId securityParent)
    {
        // The parameter is typed Object, so passing anything other than a ContentServiceContext
        // fails here with ClassCastException.
        ContentServiceContext cscOld = (ContentServiceContext)oldContext;
        ContentServiceContext context = new ContentServiceContext(
            cscOld.getViewId(),
            cscOld.getViewTime(),
            typeName,
            securityParent,
            cscOld.useVersionedData(),
            cscOld.getVersionHistory()
        );
        return context;
    }

}
