/*
 * Handles a preview request for one content. When the session is in mode 2 it first saves the
 * edited top content, then asks every sub view with a content session to prepare for preview. It
 * builds the preview URL for the given mode, appends any query parameters set through
 * setQueryParams, and queues a one-time doPreview call on the given script widget with the URL,
 * the mode's target window and its width.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OJavaScript;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

/**
 * An event listener that stores the edited content, prepares the sub views
 * for preview and opens the preview of a content.
 */
public class PreviewEventListener implements WidgetEventListener {
    /**
     * Name of the page's JavaScript function; makeJsPreviewFunction wraps the argument list into a
     * call to it.
     */
    private final String JS_PREVIEW_FN = "doPreview";
    PreviewUtil.PreviewMode previewMode;
    private final OJavaScript localScript;
    private final ContentSessionImpl contentSession;
    private final ContentId contentId;
    /**
     * Empty by default, so appendQueryParams leaves the URL unchanged; setQueryParams must not
     * pass null, since size is called on it.
     */
    private Map<String, String> queryParams = Collections.emptyMap();

    public PreviewEventListener(ContentId contentId, ContentSessionImpl contentSession, OJavaScript localScript,
            PreviewUtil.PreviewMode previewMode) {
        this.contentId = contentId;
        this.contentSession = contentSession;
        this.localScript = localScript;
        this.previewMode = previewMode;
    }

    public void processEvent(OrchidContext oc, OrchidEvent e) throws OrchidException {
        try {
            Policy mainPolicy = contentSession.getTopPolicy();

            // Mode 2 is edit mode.
            if ((contentSession.getMode() == 2) && mainPolicy != null) {
                // Stores the widget's edits and flushes the cached content before the URL is
                // built, so the preview follows the stored state.
                contentSession.getTopWidget().store();
                mainPolicy.getContent().flushCache();
            }

            // Run the 'preparePreview' action on every sub ViewState
            // that has a content session.
            Collection<ViewState>subViewStates =  contentSession.getViewState().
                                                        getSubViewStates();
            // Sub views without a content session are skipped; each other one runs preparePreview
            // on its top policy's content id.
            for (ViewState subViewState : subViewStates) {
                ContentSessionImpl subSession =
                        ContentSessionUtil.getContentSession(subViewState);
                if (subSession != null) {
                    ActionData action = ActionDataUtil.createContentActionData(
                            "preparePreview", subSession.getTopPolicy()
                            .getContentId());

                    subViewState.executeAction(action);
                }
            }

            String previewURL = PreviewUtil.getPreviewURL(contentId, previewMode, oc);
            
            previewURL = appendQueryParams(previewURL);

            // Example: URL "/p?id=1", target "_blank" and width 800 give "'/p?id=1', '_blank',
            // 800", and the script "doPreview('/p?id=1', '_blank', 800);"; a null target or a
            // width of -1 becomes null.
            String scriptArgs = "'" + previewURL + "'";

            if (previewMode.getTarget() != null) {
                scriptArgs += ", '" + previewMode.getTarget() + "'";
            } else {
                scriptArgs += ", " + "null";
            }

            if (previewMode.getTargetWidth() > -1) {
                scriptArgs += ", " + previewMode.getTargetWidth();
            } else {
                scriptArgs += ", " + "null";
            }
            localScript.addRunOnceScript(makeJsPreviewFunction(scriptArgs));
        } catch (Exception ex) {
            // Any failure is logged at SEVERE through OContentViewWidget's logger, and the script
            // is added only if every earlier step succeeded.
            OContentViewWidget.logger.logp(Level.SEVERE, OContentViewWidget.CLASS,
                    "processEvent", "Exception when previewing", ex);
        }
    }

    private String appendQueryParams(String previewURL) {
        // Example: "/p?x=1" with {a="b c"} becomes "/p?x=1&a=b+c"; without a '?' the parameters
        // start with '?' instead.
        if (queryParams.size() > 0) {
            int queryStart = previewURL.indexOf('?');
                
            if (queryStart == -1) {
                previewURL = previewURL + '?' + encodeQueryParams(queryParams);
            } else {
                previewURL = previewURL + '&' + encodeQueryParams(queryParams);
            }
        }
        
        return previewURL;
    }

    private String encodeQueryParams(Map<String, String> queryParams) {
        StringBuilder sb = new StringBuilder();
        
        boolean first = true;
        
        // Parameters appear in the map's iteration order, joined by '&', with key and value each
        // URL-encoded.
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            if (!first) {
                sb.append('&');
            } else {
                first = false;
            }
            
            sb.append(encodeString(entry.getKey())).append("=").append(encodeString(entry.getValue()));
        }
        
        return sb.toString();
    }

    private String encodeString(String key) {
        try {
            // Uses CharConv's URL character encoding; if the JVM rejects that name, UTF8 is tried,
            // and if that also fails a RuntimeException is thrown.
            return URLEncoder.encode(key, CharConv.URL_CHARACTER_ENCODING);
        } catch (UnsupportedEncodingException e) {
            // Fall back to UTF8.
            try {
                return URLEncoder.encode(key, "UTF8");
            } catch (UnsupportedEncodingException e1) {
                throw new RuntimeException("JVM Does not support UTF8");
            }
        }
    }

    String makeJsPreviewFunction(String params) {
        return JS_PREVIEW_FN + "(" + params + ");";
    }

    public void setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams;
    }
}
