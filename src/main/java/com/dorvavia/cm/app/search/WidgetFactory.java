/*
 * Creates a widget for one content id, given the current request context.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.cm.ContentId;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface WidgetFactory {
    public OWidget createItem(OrchidContext oc, ContentId contentId);
}
