package com.dorvavia.siteengine.layout.slot;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Interface for slots which should contain 'banner' items, such as advertisments. 
 */
@PublicApi
public interface BannerSlot extends Slot
{
    /**
     * Used by the template of the container to set a width
     * @return the width in pixels
     */
    public int getWidth();
}
