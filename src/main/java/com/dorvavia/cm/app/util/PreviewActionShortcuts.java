/*
 * Builds JavaScript call strings that act on a content: viewContent, editContent, editContentPart
 * and JSClipboard.copyEncodedClip. The view and edit overloads fill in defaults (no menu, no event
 * data, a single quote as delimiter) and all pass into getAction. getAction joins the content id
 * with optional event data, which setupExtraArgs and addEventData render as a nested array
 * literal. The request-based copy overload loads the policy, collects its resource data through
 * UIUtil and encodes it with the default clip encoder before wrapping it in the same copy call.
 */
package com.dorvavia.cm.app.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;

/**
 * Utilities for creating actions for content encodings for clips and previews.
 * 
 */
@PublicApi
public class PreviewActionShortcuts
{
    protected static final String CLASS = PreviewActionShortcuts.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public static String getViewAction(ContentId contentId)
    {
        return getViewAction(contentId, null, null);
    }

    public static  String getViewAction(ContentId contentId,
            Map eventData)
    {
        return getViewAction(contentId, null, null, eventData);
    }

    public static  String getViewAction(ContentId contentId, String menu,
            String menuPage)
    {
        return getViewAction(contentId, menu, menuPage, "'");
    }

    public static  String getViewAction(ContentId contentId, String menu,
            String menuPage, Map eventData)
    {
        return getViewAction(contentId, menu, menuPage, "'", eventData);
    }

    public static  String getViewAction(ContentId contentId, String menu,
            String menuPage, String delimiter)
    {
        return getViewAction(contentId, menu, menuPage, delimiter, null);
    }

    public static  String getViewAction(ContentId contentId, String menu,
            String menuPage, String delimiter, Map eventData)
    {
        return getAction("viewContent", contentId, menu, menuPage, delimiter,
                eventData);
    }

    /**
     * The delimiter is placed around every argument, and nothing else surrounds them. For example,
     * action "viewContent", id string X, menu "m", page "p", delimiter "'" and no event data gives
     * viewContent('X', null, [['activePage:m','p']]). Without a menu, page or event data it gives
     * just viewContent('X').
     */
    private static  String getAction(String action, ContentId contentId,
            String menu, String menuPage, String delimiter, Map eventData)
    {
        StringBuffer extraArgs = new StringBuffer();

        // The active-page entry is added only when both menu and menuPage are non-null. A map is
        // created here if the caller passed none.
        if ((menu != null) && (menuPage != null))
        {
            if (eventData == null)
            {
                eventData = new HashMap();
            }

            // A map the caller passes in is changed in place and keeps this entry after the call.
            eventData.put("activePage:" + menu, menuPage);
        }

        // A null or empty map adds no extra arguments, so no trailing ", null, []" is written.
        if ((eventData != null) && (eventData.size() > 0))
        {
            setupExtraArgs(extraArgs, delimiter, eventData);
        }

        // The id string comes from contentId.getContentId(), not from contentId itself. A null
        // contentId throws a NullPointerException here.
        return action + "(" + delimiter
                + contentId.getContentId().getContentIdString() + delimiter
                + extraArgs.toString() + ")";
    }

    private static  void setupExtraArgs(StringBuffer extraArgs,
            String delimiter, Map eventData)
    {
        // The extra arguments always start with a null second argument, followed by the array of
        // event-data pairs.
        extraArgs.append(", null, [");

        addEventData(extraArgs, delimiter, eventData);

        extraArgs.append("]");
    }

    /**
     * Each entry becomes [dKeyd,dValued], where d is the delimiter. Keys and values are added
     * through their string form, so a null value appears as the text null. The pairs follow the
     * map's iteration order, which a HashMap does not fix.
     */
    private static  void addEventData(StringBuffer extraArgs,
            String delimiter, Map eventData)
    {
        Iterator iter = eventData.entrySet().iterator();

        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();

            extraArgs.append('[');
            extraArgs.append(delimiter);
            extraArgs.append(entry.getKey());
            extraArgs.append(delimiter);
            extraArgs.append(',');
            extraArgs.append(delimiter);
            extraArgs.append(entry.getValue());
            extraArgs.append(delimiter);
            extraArgs.append("]");

            // The separator is written only between pairs, so there is no trailing comma before
            // the closing bracket.
            if (iter.hasNext())
            {
                extraArgs.append(", ");
            }
        }
    }

    public static  String getEditAction(ContentId contentId)
    {
        return getEditAction(contentId, null, null);
    }

    public static  String getEditAction(ContentId contentId, Map eventData)
    {
        return getEditAction(contentId, null, null, eventData);
    }

    public static  String getEditAction(ContentId contentId, String menu,
            String menuPage)
    {
        return getEditAction(contentId, menu, menuPage, "'");
    }

    public static  String getEditAction(ContentId contentId, String menu,
            String menuPage, Map eventData)
    {
        return getEditAction(contentId, menu, menuPage, "'", eventData);
    }

    public static  String getEditAction(ContentId contentId, String menu,
            String menuPage, String delimiter)
    {
        return getEditAction(contentId, menu, menuPage, delimiter, null);
    }

    public static  String getEditAction(ContentId contentId, String menu,
            String menuPage, String delimiter, Map eventData)
    {
        return getAction("editContent", contentId, menu, menuPage, delimiter,
                eventData);
    }

    public static  String getEditPartAction(ContentId contentId,
            String widgetName)
    {
        return getEditPartAction(contentId, widgetName, "'");
    }

    public static  String getEditPartAction(ContentId contentId,
            String widgetName, String delimiter)
    {
        // Gives editContentPart('X', 'w') for id string X and widget name w. No event data is
        // supported here.
        return "editContentPart(" + delimiter
                + contentId.getContentId().getContentIdString() + delimiter
                + ", " + delimiter + widgetName + delimiter + ")";
    }

    public static  String getCopyAction(String encodedClip)
    {
        return getCopyAction(encodedClip, "'");
    }

    public static  String getCopyAction(String encodedClip, String delimiter)
    {
        // The encoded clip is inserted between the delimiters exactly as given.
        return "JSClipboard.copyEncodedClip(" + delimiter + encodedClip
                + delimiter + ")";
    }

    public static  String getCopyAction(ServletRequest request,
            ContentId contentId)
    {
        return getCopyAction(request, contentId, "'");
    }

    public static  String getCopyAction(ServletRequest request,
            ContentId contentId, String delimiter)
    {
        try
        {
            // Loads the policy through the CM server bound to this request. Its resource data is
            // then encoded into the clip.
            Policy policy = RequestPreparator.getCMServer(request).getPolicy(
                    contentId);
            Map resourceData = new HashMap();

            UIUtil.populateDefaultResourceData(request, policy, resourceData);
            String encodedClip = JSClipEncoder.getDefaultEncoder().encodeClip(
                    resourceData);

            return "JSClipboard.copyEncodedClip(" + delimiter + encodedClip
                    + delimiter + ")";
        }
        catch (CMException e)
        {
            // When the policy cannot be loaded or its data cannot be collected, the method logs a
            // warning and returns null instead of an action string, so callers must handle null.
            logger.logp(Level.WARNING, CLASS, "doEndTag",
                    "Could not prepare copy action", e);

            return null;
        }
    }
}
