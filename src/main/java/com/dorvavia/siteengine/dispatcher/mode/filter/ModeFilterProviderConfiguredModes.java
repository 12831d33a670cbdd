/*
 * Supplies the mode filter from a provider stored in content. Each call resolves the object under
 * a fixed external content id and delegates to its getModeFilter, so the provider is looked up
 * anew every time rather than kept.
 */
package com.dorvavia.siteengine.dispatcher.mode.filter;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.policy.ObjectResolver;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilter;
import com.dorvavia.siteengine.dispatcher.mode.ModeFilterProvider;

public class ModeFilterProviderConfiguredModes implements ModeFilterProvider
{
    private static final ModeFilter modeFilterNoModesAvailable = new ModeFilterNoModesAvailable();

    private final ObjectResolver objectResolver;
    private final ContentId modeUrlTranslatorProviderContentId = new ExternalContentId(
        "p.siteengine.ModeConfiguration.d");

    public ModeFilterProviderConfiguredModes(ObjectResolver objectResolver)
    {
        this.objectResolver = objectResolver;
    }

    public ModeFilter getModeFilter()
    {
        ModeFilterProvider modeFilterProvider = (ModeFilterProvider) objectResolver.get(modeUrlTranslatorProviderContentId);

        ModeFilter modeFilter;
        // When nothing resolves under the id, the single static filter for the no-modes case is
        // returned, so callers never receive null from here.
        if (modeFilterProvider == null)
            modeFilter = modeFilterNoModesAvailable;
        else
            modeFilter = modeFilterProvider.getModeFilter();
        
        return modeFilter;
    }
}
