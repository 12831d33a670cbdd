package com.dorvavia.siteengine.layout.slot;

import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A slot defined in a layout. Slots groups of elements or embedded elements.
 */
@PublicApi
public interface Slot {
    /**
     * Logical name of the slot. 
     * This is typically used by an element configuration value for
     * indicating what slot the element should be rendered in.
     */
    public String getName();

    /**
     * A elementList to use for rendering the slot when it isn't inherited.
     */
    public ContentList getElements();

    /**
     * Identifier of the slot; SlotPolicy returns its policy name here, the same value as getName.
     */
    public String getSlotId();

    /**
     * Is the slot empty or does it contain any elements?
     * 
     * @return true if there are no elements in the slot
     */
    public boolean isEmpty();

}
