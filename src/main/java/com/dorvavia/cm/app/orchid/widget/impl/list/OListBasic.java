/*
 * Renders content ids as a column of row widgets, one per id, each created by an item factory.
 * updateList discards the previous rows and asks the factory for a new widget per id, skipping any
 * id for which it returns null. localRender wraps each row in a div classed alternately even and
 * odd. When no factory is given, initSelf creates and initialises a DefaultListItemFactory.
 */
package com.dorvavia.cm.app.orchid.widget.impl.list;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An orchid widget that shows a list of widgets. To use it you pass an
 * item factory which creates an OWidget for each content id you would like
 * to show. Without one, a DefaultListItemFactory is used.
 *
 */
public class OListBasic extends OWidgetBase implements OList {

    protected List<OWidget> listItemWidgets;

    protected OPagedContentSequence.ItemFactory itemFactory;

    public OListBasic() {
    }

    /**
     * A null factory leaves the field unset, so initSelf falls back to the default factory.
     */
    public OListBasic(OPagedContentSequence.ItemFactory itemFactory) {
        if (itemFactory != null) {
            this.itemFactory = itemFactory;
        }
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        // updateList and rendering depend on initSelf having run, because the row list is only
        // created here.
        listItemWidgets = new ArrayList<OWidget>();

        if (itemFactory == null) {
            itemFactory = createDefaultListItemFactory(oc);
        }
    }

    @Override
    public void localRender(OrchidContext oc)
    throws IOException, OrchidException {
        Device device = oc.getDevice();

        device.println("<div id=\"" + getCompoundId() +
        "\" class=\"result\">");

        // Render all items in list, alternating even and odd rows.
        int indexCount = 0;
        // Rows 0 and 2 get the class even and row 1 gets odd, counting only rows that were
        // actually created.
        for (OWidget item : listItemWidgets) {
            device.println("<div class=\"" +
                    (indexCount % 2 == 0 ? "even" : "odd") + "\">");
            item.render(oc);
            device.println("</div>");
            indexCount++;
        }

        device.println ("</div>");
    }

    /**
     * Each old row is discarded as a child before the list is emptied, so rebuilt rows do not stay
     * attached alongside the new ones.
     */
    void clearListItemWidgets() {
        for (OWidget widgetItem : listItemWidgets) {
            discardChild(widgetItem);
        }
        listItemWidgets.clear();
    }

    public void updateList(OrchidContext oc, List<ContentId> list) throws OrchidException {
        clearListItemWidgets();
        for (ContentId contentId : list) {
            OWidget listItem = itemFactory.createItem(oc, contentId);
            addItemWidget(oc, listItem);
        }
    }

    void addItemWidget(OrchidContext oc, OWidget listItem) throws OrchidException {
        // A null from the factory, meaning no content info for the id, adds no row, so row
        // positions can fall behind positions in the id list.
        if (listItem != null) {
            addAndInitChild(oc, listItem);
            listItemWidgets.add(listItem);
        }
    }

    private DefaultListItemFactory createDefaultListItemFactory(OrchidContext oc) {
        DefaultListItemFactory defaultListItemFactory = new DefaultListItemFactory();
        defaultListItemFactory.init(oc);
        return defaultListItemFactory;
    }

    /**
     * A read-only view whose indexes OInMemoryContentList uses to find which row to remove.
     */
    public List<OWidget> getListItemWidgets() {
        return Collections.unmodifiableList(listItemWidgets);
    }

}
