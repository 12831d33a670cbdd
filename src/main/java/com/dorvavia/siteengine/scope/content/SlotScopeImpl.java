/*
 * Fixed pair of a layout slot and its content model, created and stacked by
 * ContextScopeImpl.createNewSlotScope. Unlike structure scopes, it carries no path or statistics.
 */
package com.dorvavia.siteengine.scope.content;

import com.dorvavia.model.Model;
import com.dorvavia.siteengine.layout.slot.Slot;

public class SlotScopeImpl implements SlotScopeWrite
{
    private final Slot slot;
    private final Model model;

    public SlotScopeImpl(Slot slot, Model slotModel)
    {
        this.slot = slot;
        this.model = slotModel;
    }

    public Slot getBean()
    {
        return slot;
    }

    public Model getContent()
    {
        return model;
    }
}
