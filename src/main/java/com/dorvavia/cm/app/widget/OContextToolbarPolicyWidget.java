/*
 * Rebuilds a toolbar's buttons from a ContextToolbar helper on each update and renders them in
 * order. Each update discards the previous button children, lets the helper update its state,
 * disables the edit button when the top policy widget disallows editing, then adds the helper's
 * buttons as initialized children. On init it registers itself in the view state under its name.
 * setTopPolicyWidget must be called before updates, and errors in initSelf and updateState are
 * logged, not thrown.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ActionDefinition;
import com.dorvavia.cm.app.orchid.widget.ContextToolbar;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSubmitImage;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * This is just a button repeater.
 */
@PublicApi
public class OContextToolbarPolicyWidget extends OAbstractPolicyWidget
    implements Editor, Viewer, View
{
    /**
     * The buttons currently added as children; rendering walks this list.
     */
    private List<OWidget> buttons;
    private ContextToolbar buttonsUtil;
    private OContextTopPolicyWidget topPolicyWidget;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        try {
            buttons = new ArrayList<OWidget>();
            buttonsUtil =  new ContextToolbar(oc, getContentSession());
            ViewState viewState = getViewState();
            // Registers this toolbar as a named view in the session's view state.
            viewState.setView(getName(), this);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initSelf", "Exception while updating state", e);
        }
    }

    public void updateState(OrchidContext oc) {
        try {
            // Each old button is discarded as a child before its removal from the list, so no
            // stale children remain.
            Iterator<OWidget> buttonIter = buttons.iterator();

            while (buttonIter.hasNext()) {
                discardChild(buttonIter.next());
                buttonIter.remove();
            }

            buttons.clear();

            buttonsUtil.updateState(oc);

            // Needs topPolicyWidget to be set; a missing edit button is skipped.
            if (!topPolicyWidget.shouldAllowEdit()) {
                OSubmitImage editButton = buttonsUtil.getEditButton(oc);
                if (editButton != null) {
                    editButton.setEnabled(false);
                }
            }

            Iterator<?> newButtonIter = buttonsUtil.getButtons();

            while (newButtonIter.hasNext()) {
                 OWidget button = (OWidget) newButtonIter.next();
                 addAndInitChild(oc, button);
                 buttons.add(button);
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "updateState", "Exception when updating state from state machine", e);
        }
    }

    @Override
    public void updateSelf(OrchidContext oc) throws OrchidException {
        // The base update runs first, and then the buttons are rebuilt from the current state.
        super.updateSelf(oc);

        updateState(oc);
    }

    /**
     * No-op: the view state always comes from the content session.
     */
    public void setViewState(ViewState viewState) {
    }

    public ViewState getViewState() {
        ContentSessionImpl contentSession = (ContentSessionImpl) getContentSession();
        if (contentSession != null) {
            return contentSession.getViewState();
        } else {
            return null;
        }
    }

    public ActionDefinition getAbortAction() {
        return null;
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        Iterator<OWidget> newButtonIter = buttons.iterator();

        while (newButtonIter.hasNext()) {
             newButtonIter.next().render(oc);
        }
    }

    void setTopPolicyWidget(OContextTopPolicyWidget topPolicyWidget) {
        this.topPolicyWidget = topPolicyWidget;
    }
}
