package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.widget.AutoSavable;
import com.dorvavia.gui.orchid.widget.impl.OWorkPane;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OPaneHandler;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link OViewPane} wraps an instance of a top level {@link OView}.
 * The pane connects the {@link OWorkPane} stack and the {@link OView} hierarchy for a view.
 * It makes sure that views are only loaded and initialized the first time
 * the pane is activated.
 */
public class OViewPane extends OWidgetBase  implements OWorkPane {
    protected static final String CLASS = OViewPane.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    private ViewState viewState;
    private OView view;
    private OPaneHandler paneHandler;
    private boolean isActive = false;

    public OViewPane(ViewState viewState) {
        this.viewState = viewState;
    }


    /**
     * Initiates the view the first time this pane is activated.
     * @throws OrchidException
     */
    public void activate(OrchidContext oc) throws OrchidException {
        // initiateSuccess starts true so that an already initiated view is simply shown again;
        // newPane marks the first activation, which has just run updateState and so skips the
        // refresh.
        boolean initiateSuccess = true;
        boolean newPane = false;

        if(view == null) {
            initiateSuccess =  initiate(oc);
            newPane = true;
        }

        // If updateState failed, the view is already assigned, so a later activate will not
        // initiate again and just shows it.
        if (initiateSuccess) {
            view.setVisible(true);
            this.isActive = true;
        }


        // Find if this view need refresh
        if (initiateSuccess && !newPane && view.isRefreshNeeded()) {
    
            try {

                ActionData action = ActionDataUtil.createActionData("refresh");

                // Refresh errors are logged, not thrown, and the finally block flushes messages
                // either way.
                this.viewState.executeActionAndUpdateViews(oc, action);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "activate",
                        "Error while updating the state machine", e);
            } finally {
                updateMessages(oc);
            }
        }

    }

    public void deactivate(OrchidContext oc) {
        if (view != null) {
            view.setVisible(false);
            
            // Leaving an auto-savable view saves it on every deactivation.
            if (view instanceof AutoSavable) {
                ((AutoSavable) view).autoSave();
            }
        }
        this.isActive = false;
    }

    public boolean isActive() {
        return this.isActive;
    }

    private boolean initiate(OrchidContext oc) throws OrchidException {
        if(view == null) {
            // When the view state returns no view, initiate returns false and the next activate
            // tries again.
            this.view = (OView) this.viewState.getView();

            if (view != null) {
                addAndInitChild(oc, view);

                view.setViewPane(this);
                // The view id is the pane's widget id as a string; getKey, checkActivate and
                // checkRemove all match on it.
                view.setViewId("" + getWidgetId());

                // Stays hidden until activate makes it visible, and only if updateState succeeds.
                view.setVisible(false);

                try {
                    view.updateState(oc);
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "initiate",
                            "Error while updating in the view state", e);
                    return false;
                } finally {
                    // Messages gathered by the view state reach the context whether or not
                    // updateState succeeded.
                    updateMessages(oc);
                }
                return true;
            }
        }
        return false;
    }

    public ViewState getViewState() {
        return this.viewState;
    }

    public String getViewId() {
        if(view != null) {
            return view.getViewId();
        }
        return null;
    }

    public String getName(OrchidContext oc) {
        if(view == null) {
            return "";
        }
        return view.getName(oc);
    }

    public String getToolTip() {
        if(view == null) {
            return "";
        }
        return view.getToolTip();
    }

    /**
     * The key is null until the view has been initiated.
     */
    public String getKey(OrchidContext oc) {
        return getViewId();
    }

    public void setPaneHandler(OPaneHandler paneHandler) {
        this.paneHandler = paneHandler;
    }


    public boolean act(OrchidContext oc, EventData eventData)
            throws OrchidException {

        ActionData actionData = EventDataUtil.createActionData(eventData);

        if (actionData != null) {

            String action = ActionDataUtil.getAction(actionData);
            // Compared case-insensitively here and "switch" is also accepted, whereas
            // checkActivate and getSubViewFor match only "SWITCH_VIEW" exactly.
            if (action != null && ("SWITCH_VIEW".equalsIgnoreCase(action) || "switch".equalsIgnoreCase(action))) {
                // This view is activated by the stack, no need to propagate this action to the children
                return true;
            }

            try {
                boolean success = viewState.executeActionAndUpdateViews(oc, actionData);

                // A false result from the state machine or an exception makes act return false;
                // messages are flushed in both cases.
                if (success) {
                    return true;
                }

            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS,
                        "act", "Error while updating in the view state", e);
            } finally {
                updateMessages(oc);
            }
        } else {
            // no action data
            return true;
        }

        return false;

    }


    /**
     * Checks if this pane is activated by the event: a SWITCH_VIEW action to
     * this view, a preview update while the pane is active, or an action that
     * the view accepts other than closing it.
     */
    public boolean checkActivate(OrchidContext oc, EventData ed)
            throws OrchidException {
        ActionData actionData = EventDataUtil.createActionData(ed);

        if (actionData != null) {

            String action = ActionDataUtil.getAction(actionData);

            if (action != null) {
                /*
                 * check if this event data changes the current view
                 */
                if ("SWITCH_VIEW".equals(action)) {
                    // This view is activated by the stack, no need to propagate this action to the children
                    String viewId = ActionDataUtil.getViewId(actionData);
                    if (viewId != null) {
                        if(viewId.equals(this.getViewId())) {
                            return true;
                        }
                    }
                }

                if("updatePreview".equals(action) && isActive()) {
                    return true;
                }


                if (view != null) {
                    boolean activatesView =  view.checkActivate(actionData, oc);

                    if (activatesView) {
                        // A closeView for this view does not activate it; checkRemove reports it
                        // for removal instead.
                        if (!"closeView".equals(action)) {
                            return true;
                        }
                    }
                }
            }
        }


        return false;
    }


    /**
     * Returns the sub view state for the event's content id, or null for view
     * switches and for preview updates while this pane is active.
     * @param ed
     */
    public ViewState getSubViewFor(EventData ed) {
        ActionData actionData = EventDataUtil.createActionData(ed);
        if (actionData != null) {

            String action = ActionDataUtil.getAction(actionData);
            ContentId contentId = ActionDataUtil.getContentId(actionData);


            // Both an action and a content id are required; otherwise no sub view is looked up and
            // null is returned.
            if(action != null && contentId != null) {
                /*
                 * check if this event data changes the current view
                 */
                if ("SWITCH_VIEW".equals(action)) {
                    // This view is activated by the stack, no need to propagate this action to the children
                    return null;
                }

                if("updatePreview".equals(action) && isActive()) {
                    return null;
                }

                return this.viewState.findSubViewState(contentId);
            }
        }

        return null;
    }

    public boolean checkRemove(OrchidContext oc, EventData ed)
            throws OrchidException {

        ActionData actionData = EventDataUtil.createActionData(ed);

        String viewId = ActionDataUtil.getViewId(actionData);

        if (viewId != null)
            if (viewId.equals(this.getViewId())) {
                String action = ActionDataUtil.getAction(actionData);

                if ("closeView".equals(action)) {
                    return true;
                }
            }

        return false;

    }

    public void removePane(OrchidContext oc) throws OrchidException {
        // setPaneHandler must have been called before, since the handler is used without a check.
        this.paneHandler.removePane(oc, this);
    }

    public boolean canClose() {
        return true;
    }

    public OView getView() {
        return this.view;
    }
    
    protected void setView(OView view) {
        this.view = view;
    }

    public ContentSession getContentSession() {
        if(getView() instanceof OContentView) {
            OContentView conentView = (OContentView) getView();
            return conentView.getContentSession();

        }else{
            return null;
        }
    }
    

    // messages
    public void updateMessages(OrchidContext oc) {
        List<String> infoMessages = this.viewState.getInfoMessages();

        // A null message list is treated as empty.
        for (int i = 0; infoMessages != null && i < infoMessages.size(); i++) {
            MessageUtil.addInfoMessage(oc, infoMessages.get(i));
        }

        String[] errorMessages = this.viewState.getErrorUtil().getErrorMessages();

        for (int i = 0; errorMessages != null && i < errorMessages.length; i++) {
            MessageUtil.addErrorMessage(oc, errorMessages[i]);
        }

        // Cleared after copying so that each message is shown only once.
        this.viewState.clearMessages();
    }


    public boolean isInEditMode() throws OrchidException {

        // Only OContentViewWidget views can report edit mode; every other view, including no view,
        // counts as not editing.
        if(getView() instanceof OContentViewWidget) {
            OContentViewWidget view = (OContentViewWidget) getView();
            return view.isInEditMode();
        }

        return false;
    }

}
