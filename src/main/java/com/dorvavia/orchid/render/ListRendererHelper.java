/*
 * Lets a ListRenderer delegate the markup inside each entry's div; when set, it replaces the
 * default icon and text.
 */
package com.dorvavia.orchid.render;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.ListEntry;
import com.dorvavia.orchid.widget.OList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

@PublicApi
public interface ListRendererHelper {
    public void renderEntry(OrchidContext oc, ListEntry entry,
            OList listWidget) throws OrchidException, IOException;
}
