package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ActionDefinition;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;

import java.util.logging.Logger;

/**
 * An abstract base class for a view which many times applies state machine
 * logic for displaying content. A view can render various states; see
 * {@link ViewState} for more info.
 * 
 */
public abstract class OViewBase extends OExtendedWidgetBase  implements OView {
    private static String CLASS = OViewBase.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    private ViewState viewState;

    private String viewId;

    private OViewPane viewPane;


    public OViewBase(ViewState viewState) {
        this.viewState = viewState;
    }

    public ViewState getViewState() {
        return this.viewState;
    }

    /**
     * Sets the view pane that describes the work pane and ContentSession of
     * this view
     * 
     * @param viewPane
     */
    public void setViewPane(OViewPane viewPane) {
        this.viewPane = viewPane;
    }

    /**
     * Returns the view pane that describes the work pane and ContentSession of
     * this view
     */
    public OViewPane getViewPane() {
        return this.viewPane;
    }

    /**
     * Final so that subclasses cannot change how the id is stored; OViewPane sets it once and
     * checkActivate compares actions against it.
     */
    public final void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public final String getViewId() {
        return viewId;
    }

    /**
     * Returns the abort action for this view.
     */
    public ActionDefinition getAbortAction() {
        // Delegates to the current state of the view state, so the result changes as the state
        // machine moves.
        return getViewState().getCurrentStateDefinition().getAbortAction();
    }

    /**
     * Returns true if the action targets this view's id.
     */
    public boolean checkActivate(ActionData action, OrchidContext oc)
            throws OrchidException {
        String actionViewId = ActionDataUtil.getViewId(action);

        // An action without a view id never activates this view, even if this view's id is also
        // null.
        if (actionViewId != null)
            if (actionViewId.equals(this.getViewId()))
                return true;

        return false;
    }
}
