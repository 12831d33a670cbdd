/*
 * Exposes the protected icon and text rendering of ListRenderer as public static calls, so code
 * outside the ListRenderer hierarchy, such as a ListRendererHelper implementation, can reuse the
 * default entry markup.
 */
package com.dorvavia.orchid.render;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.ListEntry;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

@PublicApi
public class ListRenderEntryUtil {

    public static void renderEntryIcon(ListRenderer listRenderer,
            OrchidContext oc, ListEntry entry) throws OrchidException,
            IOException {
        listRenderer.renderEntryIcon(oc, entry);
    }

    public static void renderEntryText(ListRenderer listRenderer,
            OrchidContext oc, ListEntry entry) throws OrchidException,
            IOException {
        listRenderer.renderEntryText(oc, entry);
    }    
}
