/*
 * Builds one image submit button for each manually triggered action in the session's current view
 * state and keeps them keyed by action name. The constructor reads the image directory once and
 * calls updateState, which clears and rebuilds the map, so the controller must call updateState
 * again whenever the view state changes. Each button carries an inner listener that, when clicked,
 * builds content action data from its action name and the top policy's content id, then has the
 * view state execute it and refresh its views. The getters either iterate the buttons in action
 * order or look one up by a fixed action name.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ActionDefinition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OSubmitImage;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements toolbar buttons for the manually triggered actions
 * available in the current view state.
 *
 * Note that this class updates which buttons are shown in the toolbar when
 * updateState is called.
 */
@PublicApi
public class ContextToolbar
{
    private static String CLASS = ContextToolbar.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * The constructor casts the passed session to this type, so construction fails with a
     * ClassCastException for any other ContentSession implementation.
     */
    private ContentSessionImpl contentSession;
    /**
     * Maps action name to OSubmitImage. LinkedHashMap keeps the order of the available-action
     * list, and a repeated name replaces the earlier button but keeps its original position.
     */
    private Map buttons;
    private String imageDirPath;

    public ContextToolbar(OrchidContext oc, ContentSession contentSession)
    {
        this.contentSession = (ContentSessionImpl) contentSession;
        this.buttons = new LinkedHashMap();

        // Read only once, so later updateState calls reuse this directory rather than one from the
        // context they are given.
        imageDirPath = oc.getPathHandler().getImageDirPath();

        updateState(oc);
    }

    /**
     * Called by controller to update which buttons are displayed in the toolbar.
     *  @param oc the OrchidContext.
     */
    public void updateState(OrchidContext oc)
    {
        // Clearing comes first so that the early return below leaves an empty toolbar instead of
        // stale buttons.
        buttons.clear();

        ViewState viewState = contentSession.getViewState();

        // With no content session attached to the view state, no buttons are shown.
        if (ContentSessionUtil.getContentSession(viewState) == null) {
            return;
        }

        List actions = viewState.getAvailableActions();

        // A null action list is treated the same as an empty one.
        for (int i = 0; actions != null && i < actions.size(); i++) {
            try {
                ActionDefinition ad = (ActionDefinition) actions.get(i);

                if (!ad.isManualTrigger()) {
                    continue;
                }

                // The listener captures only the action name, and it looks up the view state when
                // it is clicked, not when it is built.
                ActionEventListener listener =
                    new ActionEventListener(ad.getName());

                String title = ad.getActionLabel();

                OSubmitImage imageButton =
                    ContentListEntryButtons
                        .getImageButton(LocaleUtil
                                .format(title, oc.getMessageBundle()),
                                imageDirPath + (ad.getIconPath() != null ? ad.getIconPath() : "/icons/transparentIcon.png"),
                                listener,
                                oc);

                buttons.put(ad.getName(), imageButton);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "updateState",
                        "Could not add button to toolbar", e);
                continue;
            }
        }
    }

    public Iterator getButtons() 
    {
        return this.buttons.values().iterator();
    }

    public OSubmitImage getEditButton(OrchidContext oc)
            throws OrchidException
    {
        // Returns null when the current view state has no manually triggered action named "edit";
        // the save, cancel and unlock getters behave the same way.
        return (OSubmitImage) buttons.get("edit");
    }

    public OSubmitImage getSaveButton(OrchidContext oc)
            throws OrchidException
    {
        return (OSubmitImage) buttons.get("save");

    }

    public OSubmitImage getCancelButton(OrchidContext oc)
            throws OrchidException
    { 
        return (OSubmitImage) buttons.get("cancel");
    }

    public OSubmitImage getUnlockButton(OrchidContext oc)
            throws OrchidException
    {
        return (OSubmitImage) buttons.get("unlock");
    }

    private class ActionEventListener implements WidgetEventListener
    {
        private String action;

        ActionEventListener(String action)
        {
            this.action = action;
        }

        @Override
        public void processEvent(OrchidContext oc, OrchidEvent e)
        {
            try {
                ViewState viewState = contentSession.getViewState();

                ActionData actionData =
                    ActionDataUtil
                        .createContentActionData(this.action, contentSession
                                .getTopPolicy().getContentId());

                // Exceptions are logged rather than rethrown, so a failed action leaves the event
                // handling running.
                viewState.executeActionAndUpdateViews(oc, actionData);
            } catch (Exception ex) {
                logger.logp(Level.WARNING, CLASS, "updateState",
                        "Exception while updating state", ex);
            }
        }
    }
}
