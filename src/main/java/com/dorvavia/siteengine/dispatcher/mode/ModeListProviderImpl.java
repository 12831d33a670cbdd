/*
 * Resolves the mode configuration object by a fixed external id on every call and delegates the
 * mode list to it, returning an empty list when the resolver finds nothing.
 */
package com.dorvavia.siteengine.dispatcher.mode;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.policy.ObjectResolver;

import java.util.Collections;
import java.util.List;

public class ModeListProviderImpl implements ModeListProvider
{
    private final ExternalContentId MODE_CONFIGURATION_ID = 
        new ExternalContentId("p.siteengine.ModeConfiguration.d");
    
    private final ObjectResolver objectResolver;
    
    public ModeListProviderImpl(ObjectResolver objectResolver)
    {
        this.objectResolver = objectResolver;
    }

    public List<String> getModeList()
    {
        // The resolved object must implement ModeListProvider, otherwise the cast throws
        // ClassCastException.
        ModeListProvider provider = (ModeListProvider) objectResolver.get(MODE_CONFIGURATION_ID);
        
        if (provider == null)
            return Collections.emptyList();
        else
            return provider.getModeList();
    }
}
