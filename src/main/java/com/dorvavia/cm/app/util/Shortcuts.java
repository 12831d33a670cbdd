package com.dorvavia.cm.app.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.impl.EventDataCodec;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Generate various strings that makes it possible to jump directly to different actions within
 * Dorvavia.<p>
 *
 * Only common actions are supported here. For the full power of Orchid's event data, see documentation
 * about Orchid's <code>UIEventData</code> class and the action group widgets.<p>
 *
 * Generate JavaScript strings instead of the more generic query strings when the string
 * will go directly to a window.write call.<p>
 */
@PublicApi
public class Shortcuts
{
    /**
     * Return a query string that will have the effect of selecting the "view" top menu
     * on the content with the specified <code>cid</code>.
     */
    public static String getViewQueryString(ContentId cid)
    {
        // The query and JavaScript variants build the same event data and differ only in how it is
        // encoded.
        EventData ed = EventDataUtil.createContentEventData("view", cid, true);
        return EventDataCodec.encodeQueryString(ed);
    }

    /**
     * Return a JavaScript string that will have the effect of selecting the "view" top menu
     * on the content with the specified <code>cid</code>.
     */
    public static String getViewJavaScriptString(ContentId cid)
    {
        EventData ed = EventDataUtil.createContentEventData("view", cid, true);
        String functionCall = EventDataCodec.encodeJS(ed).getJSC();

        // The call is prefixed with the work frame, so the string only works when evaluated in a
        // window that has a frame named "work".
        return "window.frames.work." + functionCall;
    }

    /**
     * Return a query string that will have the effect of selecting the "edit" top menu
     * on the content with the specified <code>cid</code>.
     */
    public static String getEditQueryString(ContentId cid)
    {
        EventData ed = EventDataUtil.createContentEventData("edit", cid, true);
        return EventDataCodec.encodeQueryString(ed);
    }

    /**
     * Return a JavaScript string that will have the effect of selecting the "edit" top menu
     * on the content with the specified <code>cid</code>.
     */
    public static String getEditJavaScriptString(ContentId cid)
    {
        EventData ed = EventDataUtil.createContentEventData("edit", cid, true);
        String functionCall = EventDataCodec.encodeJS(ed).getJSC();

        return "window.frames.work." + functionCall;
    }

    /**
     * Return a query string that will have the effect of selecting the "edit" top menu
     * on the content with the specified <code>cid</code>, and then select the editor for
     * the specified <code>widgetName</code>. The <code>widgetName</code> has to be part
     * of the input template of the content with the specified <code>cid</code>.
     */
    public static String getEditPartQueryString(ContentId cid, String widgetName)
    {
        EventData ed = EventDataUtil.createContentEventData("editPart", cid, true);
        // The widget name is passed through as given, so it must name a widget in the content's
        // input template.
        ed.setValue("widgetPath", widgetName);

        return EventDataCodec.encodeQueryString(ed);
    }

    /**
     * Return a query string that will have the effect of asking the user to select a name for a
     * new content in the specified major, using the input template with the specified template id.
     */
    public static String getCreateQueryString(int major, ContentId inputTemplateId)
    {
        // Only the major identifies where the new content goes; the minor is fixed at -1 because
        // the content does not exist yet.
        EventData ed = EventDataUtil.createContentEventData(
                "create",
                new ContentId(major, -1),
                inputTemplateId);

        return EventDataCodec.encodeQueryString(ed);
    }

    /**
     * Return a query string that will have the effect of asking the user to select a name for a
     * new content in <b>the specified major</b>, using the input template with the specified
     * <code>inputTemplateId</code>, with the specified <code>publishInId</code> location
     * pre-selected.
     *
     * @see #getCreatePrepareInsertQueryString(int, ContentId, ContentId)
     */
    public static String getCreatePreparePublishQueryString(int major, ContentId inputTemplateId,
            ContentId publishInId)
    {
        // Publish and insert locations are handled the same way, so this simply delegates.
        return getCreatePrepareInsertQueryString(major, inputTemplateId, publishInId);
   }

    /**
     * Return a query string that will have the effect of asking the user to select a name for a
     * new content in <b>the specified major</b>, using the input template with the specified
     * <code>inputTemplateId</code>. When the content has been created, the specified location will
     * be pre-selected.
     */
    public static String getCreatePrepareInsertQueryString(int major, ContentId inputTemplateId,
            ContentId insertInId)
    {
        EventData ed = EventDataUtil.createContentEventData(
                "create",
                new ContentId(major, -1),
                inputTemplateId);

        // The same id is set as both insertParent and insertTarget. insertInId must not be null,
        // because calling getContentIdString on null throws a NullPointerException.
        ed.setValue("insertParent", insertInId.getContentIdString());
        ed.setValue("insertTarget", insertInId.getContentIdString());

        return EventDataCodec.encodeQueryString(ed);
    }

    /**
     * Public entry point for encoding event data that callers built themselves.
     */
    public static String encodeQueryString(EventData eventData) {
        return EventDataCodec.encodeQueryString(eventData);
    }
}
