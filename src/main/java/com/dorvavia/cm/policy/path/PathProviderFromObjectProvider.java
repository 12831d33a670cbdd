/*
 * Adapts an ObjectProvider back into a PathProvider, the reverse of
 * ObjectProviderFromPathProvider.
 */
package com.dorvavia.cm.policy.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.common.cache.ObjectProvider;

import java.util.List;

public class PathProviderFromObjectProvider implements PathProvider
{
    private final ObjectProvider objectProvider;
    
    public PathProviderFromObjectProvider(ObjectProvider objectProvider)
    {
        this.objectProvider = objectProvider;
    }

    @SuppressWarnings("unchecked")
    public List<ContentId> getPath()
    {
        // Only the List type is checked by this cast, so a non-list object throws
        // ClassCastException while wrong element types pass unnoticed.
        return (List<ContentId>) objectProvider.fetch();
    }
    
}
