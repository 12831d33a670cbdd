/*
 * Builds JavaScript function source strings, and labelled JSAction objects, for the actions the
 * GUI offers on a content. Preview actions become calls to a doPreview script function with a URL
 * from PreviewUtil. Other event data is encoded by EventDataCodec, and resource data becomes a
 * clipboard copy call. getJSActions ties these together for a ContentInfo: one action per action
 * name, then a clipboard action and the content's own JSActions.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.state.ActionNames;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.impl.EventDataCodec;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.util.LocaleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * A utility class for javascript actions.
 * </p>
 */
public class JSActionUtil {
    
    /**
     * Width passed to doPreview when no preview mode gives one.
     */
    final private static int DEFAULT_PREVIEW_FRAME_WIDTH = 300;

    private static String CLASS = JSActionUtil.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    
    /** 
     * Produces the JS function for an eventData. Preview actions get a
     * preview function instead.
     */
    public static String getJSActionFunction(OrchidContext oc, EventData eventData, String jsEncodeDelimiter) {
        String action = EventDataUtil.getAction(eventData);
        // Preview actions skip the codec. Without a content id, or without a URL, the result is
        // null, and getJSEventDataAction then returns no JSAction.
        if ("preview".equals(action)) {
            ContentId contentId = EventDataUtil.getContentId(eventData);
            if (contentId == null) {
                return null;
            }
            return getJSPreviewFunction(oc, contentId.getContentId(), jsEncodeDelimiter);
        }
        // Every non-preview action is encoded with the given delimiter as its string quote.
        return EventDataCodec.encodeJS(eventData, jsEncodeDelimiter).getJSF();
    }

    public static String getJSPreviewFunction(OrchidContext oc, ContentId contentId, String jsEncodeDelimiter) {
        // The second argument is passed as null, so the URL depends only on the content id and the
        // context.
        String previewURL = PreviewUtil.getPreviewURL(
                contentId, 
                null, 
                oc);
        if (previewURL != null) {
            return getJSPreviewFunction(previewURL, jsEncodeDelimiter);
        }
        return null;
    }
    

    public static String getJSPreviewFunction(OrchidContext oc, ContentId[] contextContentId, ContentId contentId, PreviewUtil.PreviewMode previewMode, String jsEncodeDelimiter) {
        String previewURL = PreviewUtil.getPreviewURL(contextContentId, contentId, previewMode, oc);
        if (previewURL != null) {
            return getJSPreviewFunction(previewURL, jsEncodeDelimiter);
        }
        return null;
    }

    public static String getJSPreviewFunction(String previewUrl, String jsEncodeDelimiter) {
        if (previewUrl != null) {
            // With previewUrl "p/1" and delimiter "'", this gives function() { doPreview('p/1',
            // undefined, 300); }. The delimiter wraps the URL as a string literal, so it has to be
            // a JavaScript quote character.
            return "function() { doPreview(" + jsEncodeDelimiter + previewUrl 
                + jsEncodeDelimiter + ", undefined, " + DEFAULT_PREVIEW_FRAME_WIDTH + "); }";
        } else {
            return null;
        }
    }

    public static String getJSPreviewFunction(String previewURL, PreviewUtil.PreviewMode previewMode) {
        return getJSPreviewFunction(previewURL, previewMode, null);
    }

    /**
     * @param previewURL
     * @param previewMode
     * @param contentId
     *            {@link ContentId} that is supposed to be previewed, or
     *            <code>null</code>. The previewURL that is passed does not
     *            necessarily contain the {@link ContentId}.
     * 
     * @return a JS function calling doPreview.
     */
    public static String getJSPreviewFunction(String previewURL, PreviewUtil.PreviewMode previewMode,
            ContentId contentId) {
        // This overload always uses single quotes. The arguments are the URL, then the target or
        // null, then the width, then the content id string or null.
        StringBuffer buf = new StringBuffer("function() { doPreview('");

        buf.append(previewURL);
        buf.append("'");
        
        if (previewMode.getTarget() != null) {
            buf.append(", '").append(previewMode.getTarget()).append("'"); 
        } else {
            buf.append(", null"); 
        }
        
        // A target width of -1 or below means none is set. A width of 500 appends ", 500", while
        // -1 appends the default ", 300".
        if (previewMode.getTargetWidth() > -1) {
            buf.append(", ").append(previewMode.getTargetWidth()); 
        } else {
            buf.append(", ").append(DEFAULT_PREVIEW_FRAME_WIDTH); 
        }
        
        if (contentId != null) {
            buf.append(", '").append(contentId.getContentIdString());
            buf.append("'");
        } else {
            buf.append(", null");
        }
        
        buf.append("); }");
        return new String(buf);
    }
    
    public static String getJSCopyToClipboardFunction(Map<?, ?> resourceData) {
        String copyFunction = JSClipEncoder.getDefaultEncoder().encodeClip(resourceData);
        // The encoded clip is placed inside single quotes in the generated call.
        return "function(){ JSClipboard.copyEncodedClip('"+ copyFunction +"')}";
    }
    
    public static String call(String jsFunction) {
        if (jsFunction != null) {
            // Wraps the function expression in parentheses and calls it at once, e.g.
            // "(function(){...})();". A null function gives null.
            return "(" + jsFunction + ")();";
        } else {
            return null;
        }
    }

    public static List<JSAction> getJSActions(OrchidContext oc, ContentInfo contentInfo) {
        logger.logp(Level.FINER, CLASS, "getActions", "Get actions for content "
                + contentInfo.getId());

        List<JSAction> actions = new ArrayList<JSAction>();
        List<?> actionStrings = contentInfo.getActions();

        // A null action list gives an empty result, with no clipboard action and none of the
        // content's own JSActions.
        if (actionStrings == null) {
            // the request contains no action info.
            return actions;
        }

        // Hard coded major numbers for articles and departments
        int articleMajor = 1;
        // For the two create actions, a ContentId with major 1 or 2 and minor -1 is passed as the
        // first id, and the current content's id as the second.
        int departmentMajor = 2;
        
        Iterator<?> actionStringsIter = actionStrings.iterator();
        while (actionStringsIter.hasNext()) {
            String action = (String) actionStringsIter.next();

            ActionData ad;
            if ("createArticle".equals(action)) {
                ad = ActionDataUtil.createContentActionData(action, new ContentId(articleMajor, -1), new ContentId(contentInfo.getId()));
            } else if ("createDepartment".equals(action)) {
                ad = ActionDataUtil.createContentActionData(action, new ContentId(departmentMajor, -1), new ContentId(contentInfo.getId()));
            } else {
                // Every other action acts on the content itself at its significant version.
                ad = ActionDataUtil.createContentActionData(action, contentInfo.getId(), contentInfo.getSignificantVersion());
            }

            // A null label makes getJSEventDataAction look up the label from the action name.
            JSAction actionDef = getJSEventDataAction(oc, (EventData) ad, null);
            actions.add(actionDef);
        }
        
        /*
         * Without any actions, the "copy to clipboard" action is left out
         * as well.
         */
        if (actionStrings.size() == 0 && contentInfo.getJSActions().size() == 0) {
            // For example, an empty action list with no JSActions gives an empty list. An empty
            // action list with some JSActions still gets the clipboard action and those JSActions.
            return actions;
        }
        
        JSAction clipboardAction = getJSCopyToClipboardAction(oc, contentInfo);
        if (clipboardAction != null) {
            actions.add(clipboardAction);
        }

        // The content's own JSActions come last, after the clipboard action.
        actions.addAll(contentInfo.getJSActions());

        return actions;
    }

    public static JSAction getJSEventDataAction(OrchidContext oc, EventData eventData,
            String label) {
        // "'" is used as the delimiter, so preview URLs and encoded strings are single-quoted.
        String functionDefinition = getJSActionFunction(oc, eventData, "'");
        if (functionDefinition == null) {
            return null;
        }
        
        if (label == null) {
            String action = EventDataUtil.getAction(eventData);
            // The label is the message for the action's bundle key in the context's message
            // bundle.
            label = LocaleUtil.format(ActionNames.getBundleKey(action), oc.getMessageBundle());
        }
        return new JSAction(label, functionDefinition);
    }
    
    /**
     * @return a {@link JSAction} for copying the resource data to the clipboard,
     * returns <code>null</code> if no such set of resource data is available.
     */
    private static JSAction getJSCopyToClipboardAction(OrchidContext oc, ContentInfo contentInfo) {
        Map<?, ?> resourceData = contentInfo.getResourceData();
        // Without resource data there is nothing to copy, so no clipboard action is offered.
        if (resourceData != null) {
            String label = LocaleUtil.format("cm.label.CopyContentReference", oc.getMessageBundle());
            String functionDefinition = getJSCopyToClipboardFunction(resourceData);
            return new JSAction(label, functionDefinition);
        } 
        return null;
    }
}
