package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Interface to use to place a widget in a pane in a
 * OPaneHandler.
 */
@PublicApi
public interface OPane extends OWidget {
    /**
     * Called when the pane becomes active. Should install
     * necessary widgets on the page.
     */
    void activate(OrchidContext oc) throws OrchidException;

    /**
     * Should deactivate any widgets that were activated in the
     * activate method.
     */
    void deactivate(OrchidContext oc) throws OrchidException;

    /**
     * Returns whether the pane is active or not.
     */
    boolean isActive();

    /**
     * Returns the name of the pane.
     */
    String getName(OrchidContext oc);

    /**
     * Returns a unique key descriping this pane.
     */
    String getKey(OrchidContext oc);
}
