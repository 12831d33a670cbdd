/*
 * Exposes a layout slot bean together with the content model held for that slot.
 */
package com.dorvavia.siteengine.model.context;

import com.dorvavia.model.Model;
import com.dorvavia.siteengine.layout.slot.Slot;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface SlotScope
{
    public Slot getBean();
    public Model getContent();
}
