package com.dorvavia.cm.app.orchid.widget.impl.list;

import com.dorvavia.cm.ContentId;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;

import java.util.List;

/**
 * An Orchid widget to display a list of content.
 */
public interface OList extends OWidget {

    /**
     * This method updates the list with new items in it.
     *
     * @param oc The current OrchidContext.
     *
     * @param list A list of content ids for which a list item should
     * be created and added to the list of items.
     *
     * @throws OrchidException
     */
    void updateList(OrchidContext oc, List<ContentId> list) throws OrchidException;

    /**
     * @return Returns the current list of item widgets in this list.
     */
    List<OWidget> getListItemWidgets();

}
