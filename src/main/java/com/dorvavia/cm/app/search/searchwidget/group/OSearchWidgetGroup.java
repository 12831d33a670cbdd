package com.dorvavia.cm.app.search.searchwidget.group;

import com.dorvavia.cm.app.search.searchwidget.OSearchWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A group of {@link OSearchWidget}s. 
 */
@PublicApi
public interface OSearchWidgetGroup extends OSearchWidget
{
    /**
     * Add a search widget to this group. The search widget should not be
     * initialized.
     */
    void addAndInitSearchWidget(OrchidContext oc, OSearchWidget searchWidget)
            throws OrchidException;

    /**
     * Set the displayed label of this group.
     */
    void setLabel(String label);    
}
