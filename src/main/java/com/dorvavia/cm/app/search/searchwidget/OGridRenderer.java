/*
 * Renders the items in the inherited resultItems list inside one gridView div, wrapping each item
 * in its own searchAreaResultItem div in list order. The item factory is only passed on to the
 * superclass.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;

/**
 * Renders the search results as a grid.
 */
public class OGridRenderer extends OResultRenderer {


    public OGridRenderer(OPagedContentSequence.ItemFactory itemFactory) {
        super(itemFactory);
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        device.println("<div class='gridView clearfix'>");

        for (OWidget item : resultItems) {
            device.println("<div class=\"searchAreaResultItem\">");
            
            item.render(oc);
            
            device.println("</div>");
        }

        device.println("</div>");
    }
}
