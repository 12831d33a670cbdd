package com.dorvavia.siteengine.dispatcher.mode;

import com.dorvavia.common.cache.ObjectProvider;

/**
 * Convenience class that provides a way of wrapping a {@link ModeFilterProvider} 
 * as {@link ObjectProvider}. 
 * 
 */
public class ObjectProviderModeUrlTranslator implements ObjectProvider {

    /**
     * {@link ModeFilterProvider} to call for fetching an object.
     */
    private final ModeFilterProvider modeFilterProvider;

    /**
     * Constructor that takes a {@link ModeFilterProvider}
     * 
     * @param modeFilterProvider
     *      {@link ModeFilterProvider} to wrap
     */
    public ObjectProviderModeUrlTranslator(ModeFilterProvider modeFilterProvider) {
        this.modeFilterProvider = modeFilterProvider;
    }
    
    /**
     * {@inheritDoc}
     */
    public Object fetch() {
        // Each fetch asks the wrapped provider again; any caching is done by the caller of fetch,
        // such as CachedModeProvider.
        return modeFilterProvider.getModeFilter();
    }

}
