package com.dorvavia.cm.app.orchid.event;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.app.impl.state.CapabilityNames;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.util.impl.UIContextUtil;
import com.dorvavia.cm.app.util.LockUtil;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class Actions {
    /**
     * Static helpers that build event data for frame actions and check whether those actions are
     * currently allowed.
     */
    private static Logger LOG = LogUtil.getLog();

    private Actions() {
    }

    /**
     * Gets event data that instructs the frame how to work when the user
     * presses a button or a link. If the content session is in the wrong state
     * to perform the requested action, null will be returned as an indication
     * that the action is currently not available.
     */
    public static EventData getEventData(ContentSession contentSession,
            String action) {
        // contentSession must be a ContentSessionImpl, or this throws a ClassCastException.
        ContentSessionImpl session = (ContentSessionImpl) contentSession;

        // Null tells callers the action is unavailable; getImageButton turns that into a disabled
        // button.
        if (!session.getViewState().isActionAvailable(action)) {
            return null;
        } else {
            EventData ed = EventDataUtil.createContentEventData(action,
                session.getMainContentId(), false);

            return ed;
        }
    }

    public static EventData createMessageEventData(
            OPolicyWidget sourcePolicyWidget, String targetFrame,
            ContentId targetContentId, String targetPolicyWidgetName) {

        EventData eventData = EventDataUtil.createContentEventData("MESSAGE",
            targetContentId, true);

        EventDataUtil.setSignificantVersion(eventData, false);

        if (targetFrame != null)
            eventData.setTarget(targetFrame);

        if (targetPolicyWidgetName != null)
            eventData.setValue("targetPolicyWidget", targetPolicyWidgetName);

        if (sourcePolicyWidget != null) {
            // The source widget's policy must have a content id; a null policy or id throws a
            // NullPointerException here.
            ContentId contentId = sourcePolicyWidget.getPolicy().getContentId();
            eventData.setValue("sourceContentId", contentId.getContentIdString());
            // The source is recorded only when a source widget is given. Otherwise the message has
            // no sourceContentId or sourcePolicyWidget values.
            eventData.setValue("sourcePolicyWidget", sourcePolicyWidget.getName());
        }

        return eventData;
    }

    public static void sendEventData(OrchidContext oc,
            OPolicyWidget sourcePolicyWidget,
            EventData eventData) {
        // The event is queued on the context as a flow event, not handled immediately.
        CMEvent event = new CMEvent(sourcePolicyWidget, eventData);

        oc.addFlowEvent(event);
    }

    public static EventData getViewEventData(ContentId headContentId) {
        EventData ed = EventDataUtil.createContentEventData("view", headContentId, true);

        return ed;
    }

    public static EventData getRefreshEventData(ContentId headContentId) {
        EventData ed = EventDataUtil.createContentEventData("refresh", headContentId, false);

        return ed;
    }

    public static EventData getEditEventData(ContentId headContentId) {
        EventData ed = EventDataUtil.createContentEventData("edit", headContentId, true);
        return ed;
    }

    public static EventData getPropertiesEventData(ContentId headContentId) {
        EventData ed = EventDataUtil.createContentEventData("properties", headContentId);
        return ed;
    }

    public static EventData getPreviewEventData(ContentId headContentId) {
        EventData ed = EventDataUtil.createContentEventData("preview", headContentId);
        return ed;
    }

    public static EventData getEditPartEventData(ContentId headContentId, String widgetName) {
        EventData ed = EventDataUtil.createContentEventData("editPart", headContentId, true);
        ed.setValue("widgetPath", widgetName);
        return ed;
    }

    public static EventData getCreateEventData(int major, ContentId inputTemplateId) {
        EventData ed = EventDataUtil.createContentEventData("create", new ContentId(major, -1), inputTemplateId);
        return ed;
    }

    public static EventData getCreatePrepareInsertEventData(int major, ContentId inputTemplateId, ContentId insertInId) {
        EventData ed = EventDataUtil.createContentEventData("create", new ContentId(major, -1), inputTemplateId);
        // insertInId must not be null.
        ed.setValue("insertParent", insertInId.getContentIdString());
        return ed;
    }

    public static EventData getSwitchEventData(ContentId headContentId) {
        EventData ed = EventDataUtil.createContentEventData("switch", headContentId);
        return ed;
    }

    /**
     * Returns if an action is valid. The valid action depend on the currently
     * displayed content in the frame and the current session user.
     */
    public static boolean isValid(OrchidContext oc, EventData eventData,
            UserId userId, PolicyCMServer cmServer) {
        return isValid(oc, true, eventData, userId, cmServer);
    }

    /**
     * Returns if an action is valid. The valid action depend on the currently
     * displayed content in the frame and the current session user.
     * 
     * @param checkLocks
     *            We will check the locks iff this is true.
     */
    public static boolean isValid(OrchidContext oc, boolean checkLocks,
            EventData eventData, UserId userId, PolicyCMServer cmServer) {
        // Null data is never valid, so buttons built from it end up disabled.
        if (eventData == null) {
            return false;
        }

        String action = EventDataUtil.getAction(eventData);
        ContentId contentId = EventDataUtil.getContentId(eventData);

        // The open-state rule covers only these actions. "switch" is allowed only for content
        // already opened in the UI, and the others only for content not opened. Other actions skip
        // this check.
        if ("edit".equals(action) || "editNew".equals(action)
                || "view".equals(action) || "editPart".equals(action)
                || "properties".equals(action) || "switch".equals(action)
                || "unlock".equals(action)) {

            boolean isOpened = isOpened(contentId, oc);

            if (isOpened) {
                if (!"switch".equals(action))
                    return false;
            } else {
                if ("switch".equals(action))
                    return false;
            }
        }

        // Passing the open-state rule does not make an action valid; the capability and lock
        // checks still apply.
        return isValidIgnoreOpenSessions(oc, checkLocks, eventData, userId,
            cmServer);
    }

    public static boolean isOpened(ContentId contentId, OrchidContext oc) {
        UIContext uiContext = UIContextUtil.getUIContext(oc);
        // The UI context for oc is used without a null check.
        return uiContext.isOpened(contentId);
    }

    /**
     * Checks if an action is valid ignoring open sessions. E.g. if the
     * event data requests the view action on a content, the content will be
     * allowed to be viewed even if it is open in a split pane.
     */
    public static boolean isValidIgnoreOpenSessions(OrchidContext oc,
            EventData eventData, UserId userId, PolicyCMServer cmServer) {
        return isValidIgnoreOpenSessions(oc, true, eventData, userId, cmServer);
    }

    /**
     * Checks if an action is valid ignoring open sessions. E.g. if the
     * event data requests the view action on a content, the content will be
     * allowed to be viewed even if it is open in a split pane.
     * 
     * @param checkLocks
     *            We will check the locks iff this is true.
     */
    public static boolean isValidIgnoreOpenSessions(OrchidContext oc,
            boolean checkLocks, EventData eventData, UserId userId,
            PolicyCMServer cmServer) {
        // The capability check also takes the lock flag and the caller taken from the Orchid
        // context.
        boolean actionValid = CapabilityNames.isActionValid(EventDataUtil
            .getAction(eventData), EventDataUtil.getContentId(eventData),
            checkLocks, cmServer, userId,
            DorvaviaApplication.getCaller(oc), null);

        // Only "edit" gets this extra lock lookup, and only when checkLocks is set.
        if (checkLocks && actionValid
                && "edit".equals(EventDataUtil.getAction(eventData))) {
            try {
                return !LockUtil.isLocked(EventDataUtil.getContentId(eventData),
                    cmServer);
            } catch (CMException e) {
                // If the lock lookup fails, a warning is logged and the earlier result (true at
                // this point) is returned, so edit stays allowed.
                LOG.log(Level.WARNING, "Error while checking locks for "
                                       + eventData);
                return actionValid;
            }
        } else {
            return actionValid;
        }
    }

}
