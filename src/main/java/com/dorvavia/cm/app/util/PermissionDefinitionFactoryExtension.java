package com.dorvavia.cm.app.util;

import com.dorvavia.cm.client.Content;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * An extension point to add custom permissions to content instances, both globally and
 * based on input template.
 * 
 */
@PublicApi
public interface PermissionDefinitionFactoryExtension
{
    /** Returns custom permission definitions. */
    public PermissionDefinition[] getCustomPermissionDefs(Content content);

    /**
     * Returns custom permission groups for a content. There is no guarantee that the
     * input template will exist on the underlying content.
     */
    public PermissionGroup[] getCustomPermissionGroups(Content content);
    
    /**
     * Returns permission definitions of a particular permission category.
     */
    public PermissionDefinition[] getCustomPermissionDefs(Content fragmentContent, int category);
}
