package com.dorvavia.siteengine.dispatcher.mode;

/**
 * Provides the {@link ModeFilter} used by the site engine.
 * 
 */
public interface ModeFilterProvider
{
    /**
     * Returns the ModeFilter to use.
     * 
     * NOTE, you may not assume that consecutive calls to this method
     * returns the same result!
     */
    public ModeFilter getModeFilter();
}
