package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.widget.View;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;

/**
 * An interface that holds the methods all views need. Top level views should
 * extend {@link OViewBase}.
 */
public interface OView extends OWidget, View {

    /**
     * Takes the context, unlike getToolTip, so the name can be resolved per request.
     */
    public String getName(OrchidContext oc);

    public String getToolTip();

    /**
     * OViewPane assigns its own widget id here during initiation, and actions are matched against
     * this id.
     */
    public void setViewId(String viewId);

    public String getViewId();

    /**
     * Sets the view pane that describes the work pane and ContentSession of this view
     *
     * @param viewPane
     */
    public void setViewPane(OViewPane viewPane);

    /**
     * Returns the view pane that describes the work pane and ContentSession of this view
     */
    public OViewPane getViewPane();


    /**
     * Checks whether the action affects this view.
     *
     * @param action
     * @param oc
     * @throws com.dorvavia.orchid.OrchidException
     *
     */
    public boolean checkActivate(ActionData action, OrchidContext oc)
            throws OrchidException;

    /**
     * Checks if this view needs to refresh its children now that it has been re-activated.
     */
    public boolean isRefreshNeeded();

}
