/*
 * Builds and reads string key/value events that describe UI actions: action name, view id, target,
 * content id, input template id and a significant-version flag. The factory methods start from an
 * ActionEventData, whose target defaults to FrameLayout.WORK. They then fill fields through the
 * same static setters that the getters read back, so each field always travels under one fixed
 * key. Content ids are stored as strings and parsed on read. External ids are stored as their
 * external id string and can be resolved through a PolicyCMServer when plain parsing fails.
 * createActionData and createEventData convert between EventData and ActionData by casting, and
 * only accept ActionEventData.
 */
package com.dorvavia.cm.app.orchid.event.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.state.CapabilityNames;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.widget.impl.FrameLayout;
import com.dorvavia.orchid.event.EventData;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for EventData
 */
public class EventDataUtil {
    private final static String CLASS = EventDataUtil.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS);

    // String constants
    public final static String CONTENT_ID = "contentId";
    /**
     * These keys are shared by the plain setters and getters and by the eval variants, so both
     * styles address the same field name.
     */
    public final static String INPUT_TEMPLATE_ID = "inputTemplateId";

    /**
     * This is an event that can also be handed around as ActionData. getAction reads the same
     * "action" value that setAction writes, so both views share one store.
     */
    public static class ActionEventData extends EventData implements ActionData {
        public ActionEventData() {
            // This is the default target. Factory methods that take a target overwrite it after
            // construction.
            setTarget(FrameLayout.WORK);
        }

        public String getEventName() {
            return "actionEventData";
        }

        public String getAction() {
            return EventDataUtil.getAction(this);
        }
    }

    // Factory methods
    public static EventData createViewEventData(String action, String target,
            String viewId) {
        ActionEventData ed = new ActionEventData();
        // This replaces the WORK default that the constructor set.
        ed.setTarget(target);

        setViewId(ed, viewId);

        setAction(ed, action);

        return ed;
    }

    public static EventData createSwitchPaneEventData(String action,
            String target) {
        ActionEventData ed = new ActionEventData();

        ed.setTarget(target);

        setAction(ed, action);

        return ed;
    }

    public static EventData createContentEventData(String action) {
        ActionEventData ed = new ActionEventData();

        setAction(ed, action);

        return ed;
    }

    public static EventData createContentEventData(String action, ContentId contentId,
            boolean intelligentVersion) {
        ActionEventData ed = new ActionEventData();

        setAction(ed, action);

        setContentId(ed, contentId);
        
        // The flag is set only when the caller asks for it and the id carries an explicit version.
        // Otherwise the key stays unset and isSignificantVersion reports false.
        if (intelligentVersion && CapabilityNames.isExplicitVersion(contentId)) {
            setSignificantVersion(ed, true);
        }
        
        return ed;
    }

    public static EventData createContentEventData(String action,
            ContentId contentId) {
        return createContentEventData(action, contentId, false);
    }

    public static EventData createVersionedContentEventData(String action, ContentId contentId) {
        EventData ed = createContentEventData(action, contentId);
        
        // The event is marked significant whatever version the id carries, unlike the
        // intelligentVersion path.
        setSignificantVersion(ed, true);
        
        return ed;
    }
    
    public static EventData createContentEventData(String action,
            ContentId contentId, ContentId inputTemplateId) {
        EventData ed = createContentEventData(action, contentId);

        setInputTemplateId(ed, inputTemplateId);

        return ed;
    }

    public static EventData createContentEventData(String action, String target,
            ContentId contentId, ContentId inputTemplateId) {
        EventData ed = createContentEventData(action, contentId);

        // The target is set after creation, so it replaces the WORK default.
        ed.setTarget(target);

        setInputTemplateId(ed, inputTemplateId);

        return ed;
    }

    // Getter and setter

    /**
     * Returns the name of the event. Used for matching of listeners.
     */
    public static String getEventName(EventData ed) {
        return ed.getValue("eventName");
    }

    public static void setEvalContentIdString(EventData ed, String expr) {
        ed.setEvalValue(CONTENT_ID, expr);
    }

    public static String getEvalContentIdString(EventData ed) {
        return ed.getEvalValue(CONTENT_ID);
    }

    public static String getContentIdString(EventData ed) {
        return ed.getValue(CONTENT_ID);
    }

    public static void setContentIdString(EventData ed, String contentIdString) {
        ed.setValue(CONTENT_ID, contentIdString);
    }

    /**
     * Returns the PolicyCMServer ID of the Content/Policy that this event
     * relates to, if applicable.
     * 
     * @return the ID or null if it is not applicable or hasn't been specified.
     */
    public static ContentId getContentId(EventData eventData) {
        String contentIdString = getContentIdString(eventData);

        if (contentIdString != null) {
            // An unparsable string yields null rather than an exception. This lets the
            // PolicyCMServer overload retry the same string as an external id.
            try {
                return ContentIdFactory.createContentId(contentIdString);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Unlike the single-argument overload, a parse failure here propagates to the caller instead
     * of becoming null.
     */
    public static ContentId getContentId(EventData ed, String name) {
        String idString = ed.getValue(name);

        if (idString != null) {
            return ContentIdFactory.createContentId(idString);
        }

        return null;
    }

    /**
     * Returns regular policy id or, if you pass in an external id, will return
     * the regular id for that external id.
     */
    public static ContentId getContentId(EventData eventData, PolicyCMServer cmServer) {
        ContentId contentId = getContentId(eventData);

        // A null here means the value is either absent or not a parsable regular id. Either way it
        // is retried as an external id. A null lookup result leaves contentId null, and any
        // exception is logged at FINE and also ends in null.
        if (contentId == null) {
            // check if it is an external id
            String contentIdString = getContentIdString(eventData);
            try {
                ContentId tmpContentId = new ExternalContentId(
                        contentIdString);
                tmpContentId = PolicyCMServerVersionUtil.getExistingContentIdOrLatestId(
                        cmServer, tmpContentId);
                if (tmpContentId != null) {
                    ContentRead tmpContent = cmServer.getContent(tmpContentId);
                    // Reading the content gives its regular id, which replaces the external one in
                    // the result.
                    contentId = tmpContent.getContentId();
                } // else not an external id, continue
            } catch (Exception e) {
                // just continue
                logger.logp(Level.FINE, CLASS, "getContentId", "Could not check if "
                        + contentIdString + " was an external id");
            }
        }

        return contentId;
    }

    /**
     * Sets the Content ID of the content that this content event refers to.
     */
    public static void setContentId(EventData eventData, ContentId id) {
        // A null id stores a null value, which clears the field for getContentIdString.
        if (id == null) {
            setContentIdString(eventData, null);
        } else if (id instanceof ExternalContentId) {
            // External ids are written as their external id string, so getContentId(ed, cmServer)
            // can resolve them back through its fallback.
            setContentIdString(eventData, ((ExternalContentId) id).getExternalId());
        } else {
            setContentIdString(eventData, id.getContentIdString());
        }
    }

    /**
     * Sets an arbitrary content ID in the event.
     */
    public static void setContentId(EventData eventData, ContentId id, String name) {
        // Unlike setContentId(ed, id), there is no external-id case here. Every id is written with
        // getContentIdString under the caller's key.
        if (id == null) {
            eventData.setValue(name, null);
        } else {
            eventData.setValue(name, id.getContentIdString());
        }
    }

    /**
     * Marks whether this event relates to a "significant version" of the
     * content.
     */
    public static void setSignificantVersion(EventData ed,
            boolean significantVersion) {
        // The flag is stored as the string "true" or "false", which isSignificantVersion compares
        // against.
        ed.setValue("significantVersion", "" + significantVersion);
    }

    /**
     * The version of the given content ID is significant unless it is -2.
     */
    public static void setSignificantVersion(EventData ed,
            ContentId policyContentId) {
        // The id must be non-null because its version is read directly. For example, version -2
        // stores "false", while version 5 stores "true".
        setSignificantVersion(ed, policyContentId.getVersion() != -2);
    }

    public static boolean isSignificantVersion(EventData ed) {
        String significantVersionStr = ed.getValue("significantVersion");

        // Only the exact string "true" counts. A missing key or "True" gives false, because equals
        // is case-sensitive.
        if ("true".equals(significantVersionStr)) {
            return true;
        }

        return false;
    }

    public static String getInputTemplateIdString(EventData ed) {
        return ed.getValue(INPUT_TEMPLATE_ID);
    }

    public static void setInputTemplateIdString(EventData ed, String id) {
        ed.setValue(INPUT_TEMPLATE_ID, id);
    }

    public static String getEvalInputTemplateIdString(EventData ed) {
        return ed.getEvalValue(INPUT_TEMPLATE_ID);
    }

    public static void setEvalInputTemplateIdString(EventData ed, String expr) {
        ed.setEvalValue(INPUT_TEMPLATE_ID, expr);
    }

    public static ContentId getInputTemplateId(EventData ed) {
        // This has no null guard and no exception handling, unlike getContentId. Whatever parsing
        // the raw string gives, result or failure, passes straight to the caller.
        return ContentIdFactory.createContentId(getInputTemplateIdString(ed));
    }

    public static void setInputTemplateId(EventData ed, ContentId id) {
        if (id == null) {
            setInputTemplateIdString(ed, null);
        } else {
            setInputTemplateIdString(ed, id.getContentIdString());
        }
    }

    /**
     * Sets the action the event is associated with.
     */
    public static void setAction(EventData ed, String action) {
        ed.setValue("action", action);
    }

    public static String getAction(EventData ed) {
        return ed.getValue("action");
    }

    /**
     * Sets the view ID that will result from this action.
     */
    public static void setViewId(EventData ed, String viewId) {
        ed.setValue("viewId", viewId);
    }

    public static String getViewId(EventData ed) {
        return ed.getValue("viewId");
    }
    
    public static String getEvalViewId(EventData ed) {
        return ed.getEvalValue("viewId");
    }
    
    public static void setEvalViewId(EventData ed, String expr) {
        ed.setEvalValue("viewId", expr);
    }    

    public static ActionData createActionData(EventData ed) {
        // The same object is returned, cast and not copied. Any other EventData type throws a
        // RuntimeException.
        if (ed instanceof ActionEventData) {
            return (ActionEventData) ed;
        }
        
        throw new RuntimeException("event data ! instanceof ActionEventData");
    }
    
    // Only the ActionEventData class is supported.
    public static EventData createEventData(ActionData actionData) {
        // This is the inverse of createActionData. It returns the same instance, and any
        // ActionData that is not an ActionEventData throws.
        if (actionData instanceof ActionEventData) {
            return (ActionEventData) actionData;
        }
        
        throw new RuntimeException("action data ! instanceof ActionEventData");
    }
}
