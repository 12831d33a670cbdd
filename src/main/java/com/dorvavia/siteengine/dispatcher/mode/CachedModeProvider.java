package com.dorvavia.siteengine.dispatcher.mode;

import com.dorvavia.common.cache.ObjectProviderSyncCached;

/**
 * {@link ModeFilterProvider} implementation that decorates another
 * {@link ModeFilterProvider} wrapping an {@link ObjectProviderSyncCached} object.
 */
public class CachedModeProvider implements ModeFilterProvider {

    /**
     * Cached mode url translator.
     */
    private ObjectProviderSyncCached cachedModeFilter;

    /**
     * Decoration method, uses default cache settings.
     * 
     * @param modeFilterProvider
     *      decorated {@link ModeFilterProvider}
     */
    public CachedModeProvider(ModeFilterProvider modeFilterProvider) {
         // Adapts the decorated provider to the ObjectProvider interface that the cache wraps.
         ObjectProviderModeUrlTranslator objectProviderModeUrlTranslator = new ObjectProviderModeUrlTranslator(modeFilterProvider);
         // A maxWait and softTTL of 60000 and a hardTTL of 3600000; in milliseconds that is one
         // minute, one minute and one hour.
         long maxWait = 60000;
         long softTTL = 60000;
         long hardTTL = 3600000;
         cachedModeFilter = new ObjectProviderSyncCached(objectProviderModeUrlTranslator, maxWait, softTTL, hardTTL);
    }

    /**
     * Decoration method, allows setting soft TTL.
     * 
     * @param modeFilterProvider
     *      decorated {@link ModeFilterProvider}
     * @param softTTL
     *      soft TTL in milliseconds
     */
    CachedModeProvider(ModeFilterProvider modeFilterProvider, long softTTL) {
         // Package-private; it uses the same maxWait and hardTTL as the public constructor, so
         // only the soft TTL can differ.
         ObjectProviderModeUrlTranslator objectProviderModeUrlTranslator = new ObjectProviderModeUrlTranslator(modeFilterProvider);
         long maxWait = 60000;
         long hardTTL = 3600000;
         cachedModeFilter = new ObjectProviderSyncCached(objectProviderModeUrlTranslator, maxWait, softTTL, hardTTL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ModeFilter getModeFilter() {
        // The cast relies on the cache returning what ObjectProviderModeUrlTranslator fetched,
        // which is always a ModeFilter.
        final ModeFilter modeFilter = (ModeFilter) this.cachedModeFilter.fetch();
        return modeFilter;
    }

}
