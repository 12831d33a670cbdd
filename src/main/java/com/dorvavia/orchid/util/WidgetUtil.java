package com.dorvavia.orchid.util;

import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.impl.AjaxDevice;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.FrameState;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.context.impl.OrchidFinderBase;
import com.dorvavia.orchid.js.HasCssDependencies;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.session.impl.FrameStateImpl;
import com.dorvavia.orchid.session.impl.SessionUtil;
import com.dorvavia.orchid.session.impl.StateManager;
import com.dorvavia.orchid.session.impl.WindowStateImpl;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OJavaScriptFunction;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.impl.OForm;
import com.dorvavia.orchid.widget.impl.OHead;
import com.dorvavia.orchid.widget.impl.OLink;
import com.dorvavia.orchid.widget.impl.OrchidTreeImpl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * A utility for various things that widgets need to do with the orchid API.
 *
 */
@PublicApi
public class WidgetUtil {

    private static final Logger LOG = LogUtil.getLog(WidgetUtil.class);

    /**
     * Generate an URL for opening a frame state page. When visitor clicks this URL he/she will navigate to the
     * frame state corresponding to the given frame state.
     * @param oc the current orchid context (from the view where the URL will be presented)
     * @param frameState the frame state that the URL should navigate to.
     */
    public static String getOpenFrameStateURL(OrchidContext oc, FrameState frameState) {

        // The frame state must be a FrameStateImpl. Its own window state is used, not the one of
        // the current context.
        return SessionUtil.getOpenFrameStateURL(
                oc, ((FrameStateImpl) frameState).getWindowState(), (FrameStateImpl) frameState);
    }

    /**
     * Create a new frame state through the state manager of the context's orchid finder.
     * @param oc the orchid context
     * @param frameStateName a name of the frame state.
     * @param topWidget the widget to be shown in this frame state.
     * @throws OrchidException
     */
    public static FrameState createFrameState(OrchidContext oc, String frameStateName, OWidget topWidget)
            throws OrchidException {
        // Requires the context to be an OrchidContextImpl whose finder is an OrchidFinderBase.
        StateManager stateManager = ((OrchidFinderBase) ((OrchidContextImpl)oc).getOrchidFinder()).
                getStateManager();

        FrameState frameState = stateManager.makeFrame(oc, frameStateName, topWidget);

        return frameState;
    }

    /**
     * Null frame states, and frame states without a window state, are ignored without error.
     */
    public static void discardFrameState(FrameState frameState) {
        if (frameState == null) {
            return;
        }

        WindowStateImpl windowState = ((FrameStateImpl) frameState).getWindowState();

        if (windowState == null) {
            return;

        }

        // Removal is by name within the window state.
        windowState.discardFrameState(frameState.getName());
    }

    /**
     * Add a JavaScript statement to the head element of the page being rendered
     * in the current frame state (persistent).
     *
     * @param oc the orchid context.
     * @param script the line of JavaScript to be added.
     */
    public static void addHeadJavaScript(OrchidContext oc, OJavaScript script)
        throws OrchidException {
        // Defaults to persistent, so the script is kept for every render of this frame state.
        addHeadJavaScript(oc, script, true);
    }

    /**
     * Add a JavaScript line to the head element of the page being rendered in
     * the current frame state. Logs a warning when called during an AJAX request.
     *
     * @param oc the orchid context.
     * @param script the line of JavaScript to be added.
     * @param persistent whether or not the JavaScript is needed for all renders
     * in this frame state, or only for the current render.
     */
    public static void addHeadJavaScript(OrchidContext oc,
                                         OJavaScript script,
                                         boolean persistent)
        throws OrchidException {

        // This only logs. The script is still added to the head even during an AJAX request.
        warnForAddHeadUsage(oc, script);

        // Requires the tree to contain a widget with id "head" of type OHead.
        OHead head = (OHead)((OrchidContextImpl) oc).getOrchidTree().getWidget("head");
        head.addJavaScript(oc, script, persistent);
    }

    private static void warnForAddHeadUsage(OrchidContext oc, OJavaScript script) {
        if (oc.getDevice() instanceof AjaxDevice){
            // Logs the inline script text, or the src when there is no inline text.
            LOG.warning("script: " + (script.getScript() != null? script.getScript() : script.getSrc()) + ", added to HEAD element but we are dealing with an AJAX request!");
        }
    }

    /**
     * Add a link to the head element of the page being rendered in
     * the current frame state.
     *
     * @param oc the orchid context.
     * @param link the link to be added.
     */
    public static void addHeadLink(OrchidContext oc, OLink link)
        throws OrchidException {
        OHead head = (OHead)((OrchidContextImpl) oc).getOrchidTree().getWidget("head");

        head.addLink(oc, link);
    }

    /**
     * Does nothing.
     *
     * @param oc the orchid context
     * @param value
     */
    public static void setHashOnLoad(OrchidContext oc, String value) {
    }

    /**
     * Add a JavaScript function to the on-submit functions of the "mainform"
     * form. Nothing is added if there is no such form.
     *
     * @param oc the orchid context.
     * @param function the function to be added.
     * @param persistent whether the function should stay on the on-submit
     * function list after the next submit.
     */
    public static void addOnSubmitFunction(OrchidContext oc,
                                           OJavaScriptFunction function,
                                           boolean persistent) {
        // Unlike the head lookups, a missing "mainform" widget is tolerated here.
        OForm form = (OForm)
            ((OrchidContextImpl) oc).getOrchidTree().getWidget("mainform");

        if (form != null) {
            form.getOnSubmitFunctions().addFunction(function, persistent);
        }
    }

    /**
     * Get the id used for the HTML element corresponding to a widget.
     *
     * @param widget the widget for which to get the HTML id.
     * @param subId an id unique in this widget for the element we wish to
     * get an id for.
     *
     * @return a unique string that can be used to identify this HTML element
     * in the current frame state.
     */
    public static String getElementId(OWidget widget, String subId)
    throws OrchidException {
        // For example, compound id "w3" with subId "title" gives "w3_title". A null subId gives
        // the compound id unchanged.
        if (subId != null) {
            return widget.getCompoundId() + "_" + subId;
        } else {
            return widget.getCompoundId();
        }
    }

    /**
     * Get the JavaScript code used for obtaining the HTML element corresponding
     * to a widget.
     *
     * @param widget the widget for which to get the HTML id.
     * @param subId an id unique in this widget for the element we wish to get
     * an id for.
     *
     * @return a JavaScript code snippet which results in the HTML element in
     * this frame state.
     */
    public static String getJSElementId(OWidget widget, String subId)
    throws OrchidException {
        // For example, "w3" with subId "title" gives document.getElementById("w3_title").
        return "document.getElementById(\"" +
            getElementId(widget, subId) +
            "\")";
    }

    /**
     * Get the name of the frame state of the widget's tree.
     *
     * @return the name of the frame state the widget belongs to.
     */
    public static String getFrameName(OWidget widget) {
        // Requires the widget's tree to be an OrchidTreeImpl.
        return ((OrchidTreeImpl) widget.getTree()).
            getFrameState().getName();
    }
    
    /* HTML/JS escaping follows. */

    public static String escapeString (String s) {
        if (s != null) {
            return CharConv.getCharConv (false, false, false).toHTML (s);
        } else {
            // Null gives an empty string, not the text "null".
            return "";
        }
    }

    /**
     * Escapes a string to be embedded in double or single quotes in
     * JavaScript code.
     *
     * @param s the (unescaped) string.
     * @return a JavaScript escaped string, or an empty string for null
     */
    public static String escapeJSString(String s){

        // Null gives an empty string, so quoting the result yields an empty literal.
        if (s == null) { return ""; }

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++){
            char charToConvert = s.charAt(i);
            switch (charToConvert){
                // line and paragraph separators are written as newlines too
                case '\n':
                // U+2028 and U+2029 end a JavaScript string literal in older engines, so writing
                // them raw would break the literal.
                case '\u2028':
                case '\u2029':
                    buf.append('\\');
                    buf.append('n');
                    break;
                case '\t':
                    buf.append('\\');
                    buf.append('t');
                    break;
                case '\r':
                    buf.append('\\');
                    buf.append('r');
                    break;
                case '\f':
                    buf.append('\\');
                    buf.append('f');
                    break;
                case '\b':
                    buf.append('\\');
                    buf.append('b');
                    break;
                // Backslashes are doubled first-hand so that an input backslash cannot combine
                // with the next character into an escape.
                case '\\':
                    buf.append('\\');
                    buf.append('\\');
                    break;
                // Both quote kinds are escaped, so the result fits inside either double or single
                // quotes.
                case '\"':
                    buf.append('\\');
                    buf.append('\"');
                    break;
                case '\'':
                    buf.append('\\');
                    buf.append('\'');
                    break;
                default:
                    // All other characters, including other control characters, are copied
                    // unchanged.
                    buf.append(charToConvert);
                    break;
            }
        }
        return buf.toString();
    }
    
    public static OrchidContext getOrchidContext(){
    	return OrchidContextImpl.getOrchidContext();
    }

    public static boolean isEditMode(PolicyWidget widget) {
        return PolicyWidgetUtil.isEditMode(widget);
    }


    /**
     * <p>
     * Collects the CSS and JS dependencies declared by the widget and writes a script
     * to the device that requires them, CSS first.
     * </p>
     * <p>
     * This method is intended to be used in conjunction with {@link HasJSDependencies} and {@link HasCssDependencies}
     * </p>
     *
     * @param oc the orchid context
     * @param widget the widget whose dependencies should be required
     * @throws IOException
     * @throws OrchidException
     */
    public static void renderResourceDependencies(OrchidContext oc, OWidget widget) throws OrchidException, IOException {
        String[] cssDependencies = null;
        String[] jsDependencies = null;

        // A widget may implement both interfaces and contribute both lists.
        if  (widget instanceof HasCssDependencies) {
            HasCssDependencies hasCSS = (HasCssDependencies) widget;
            cssDependencies = hasCSS.getCssDependencies();
        }

        if (widget instanceof HasJSDependencies) {
            HasJSDependencies hasJS = (HasJSDependencies) widget;
            jsDependencies = hasJS.getJSScriptDependencies();
        }

        // CSS dependencies go before JS dependencies, and that order is passed to jQuery.require.
        // If both arrays are empty, the list is empty and requireResource writes nothing.
        if (jsDependencies != null || cssDependencies != null) {
            ArrayList<String> resourceDependencies = new ArrayList<String>();

            if (cssDependencies != null) {
                resourceDependencies.addAll(Arrays.asList(cssDependencies));
            }

            if (jsDependencies != null) {
                resourceDependencies.addAll(Arrays.asList(jsDependencies));
            }

            JSUtils.requireResource(oc.getDevice(), resourceDependencies);
        }
    }

}
