/*
 * Describes a window laid out as nested HTML framesets, with a top user-session frame, a
 * navigation frame, a work frame, an optional search frame and an empty preview frame.
 * addFramesAsState reads the system config to decide whether the search frame is hidden and
 * registers a frame state for each frame shown. initializeTrees builds a widget tree for each of
 * those frames, and getFramesetHtml emits the markup with URLs carrying the window and frame ids.
 * hideSearchFrame is set only in addFramesAsState, so that call must come first; otherwise the
 * field keeps its default false and the search frame is treated as shown.
 */
package com.dorvavia.orchid.session.impl;

import com.dorvavia.cm.app.util.impl.SystemConfig;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

public class FrameSetDefinition extends WindowLayoutDefinition {
    /**
     * One shared encoder HTML-escapes every frame URL before it is placed in a single-quoted src
     * attribute.
     */
    private static final CharConv HTML_ENCODER = CharConv.getCharConv(false, false, false);

    private static final String TOP_FRAME_NAME = "userSession";
    private static final String NAV_FRAME_NAME = "nav";
    private static final String WORK_FRAME_NAME = "work";

    private static final String SEARCH_FRAME_NAME = "search";

    /**
     * Read by all three layout methods, so the frame states, trees and markup agree on whether the
     * search frame exists.
     */
    private boolean hideSearchFrame;

    @Override
    public boolean isFullWindow() {
        // Unlike FullWindowDefinition, this layout splits the window into several frames.
        return false;
    }

    @Override
    public void initializeTrees(OrchidContext orchidContext, WindowStateImpl windowState) throws OrchidException {
        // Each frame name is paired with the external id of its top widget; the names must match
        // those registered in addFramesAsState.
        initializeTree(orchidContext, windowState, TOP_FRAME_NAME, "p.UserSessionFrame");
        initializeTree(orchidContext, windowState, NAV_FRAME_NAME, "p.NavigationFrame");
        initializeTree(orchidContext, windowState, WORK_FRAME_NAME, "p.WorkFrame");

        if (!hideSearchFrame) {
            initializeTree(orchidContext, windowState, SEARCH_FRAME_NAME, "p.SearchFrame");
        }
    }

    @Override
    public void addFramesAsState(OrchidContext oc, WindowStateImpl windowState, StateManager stateManager) throws OrchidException {
        // The application component is cast without a check; if it is missing, the null cast
        // succeeds and the next line fails with a NullPointerException.
        CmClient cmClient = (CmClient) oc.getApplication().getApplicationComponent("cm_client");
        SystemConfig systemConfig = DorvaviaApplication.getSystemConfig(cmClient.getPolicyCMServer());

        // The value is re-read on each call and then drives initializeTrees and getFramesetHtml
        // until the next call.
        hideSearchFrame = systemConfig.hideSearchFrame();

        stateManager.addFrameState(oc, windowState, TOP_FRAME_NAME);
        stateManager.addFrameState(oc, windowState, NAV_FRAME_NAME);
        stateManager.addFrameState(oc, windowState, WORK_FRAME_NAME);

        if (!hideSearchFrame) {
           stateManager.addFrameState(oc, windowState, SEARCH_FRAME_NAME);
        }
    }

    public String getFramesetHtml(String orchidPageUrl, WindowStateImpl windowState) {
        String topFrameSrc = HTML_ENCODER.toHTML(getFrameSrc(orchidPageUrl, windowState, TOP_FRAME_NAME));
        String navFrameSrc = HTML_ENCODER.toHTML(getFrameSrc(orchidPageUrl, windowState, NAV_FRAME_NAME));
        String workFrameSrc = HTML_ENCODER.toHTML(getFrameSrc(orchidPageUrl, windowState, WORK_FRAME_NAME));
        // Stays null when the search frame is hidden; appendFrameSetHtml then never reads it.
        String searchFrameSrc = null;

        if (!hideSearchFrame) {
           searchFrameSrc = HTML_ENCODER.toHTML(getFrameSrc(orchidPageUrl, windowState, SEARCH_FRAME_NAME));
        }

        StringBuilder html = new StringBuilder();

        // The frameset is written twice: IE parses only the first copy inside the conditional
        // comment, and other browsers parse only the second. The two copies differ only in the nav
        // and work frame borders.
        html.append("<!--[if IE]>");
        appendFrameSetHtml(html, true, topFrameSrc, navFrameSrc, workFrameSrc, searchFrameSrc);
        html.append("<![endif]-->");

        html.append("<![if !IE]>");
        appendFrameSetHtml(html, false, topFrameSrc, navFrameSrc, workFrameSrc, searchFrameSrc);
        html.append("<![endif]>");

        return html.toString();
    }

    private void appendFrameSetHtml(StringBuilder html, boolean internetExplorer, String topFrameSrc, String navFrameSrc, String workFrameSrc, String searchFrameSrc) {
        // Example: IE gets frameborder 0 on the nav and work frames, other browsers get 1.
        String border = internetExplorer ? "0" : "1";

        // Frameset with top frame and lower pane

        html.append("<frameset id='mainframeset' rows='38, *' bordercolor='#b8b8b8' border='0' framespacing='0' >");
        html.append("<frame id='userSession' name='userSession' src='" + topFrameSrc + "' noresize='noresize' scrolling='no' marginHeight='0' marginWidth='0' frameborder='0' />");
        // Three columns: navigation at 320 pixels, the middle pane taking the rest, and the
        // preview frame at zero width.
        html.append("<frameset id='lowerframeset' cols='320, *, 0' border='2' framespacing='2'>");
        html.append("<frame name='nav' id='nav' src='" + navFrameSrc + "'" +
                                " marginHeight='0' marginWidth='0' frameborder='" + border + "' />");

        // Frameset with work frame and search frame

        if (!hideSearchFrame) {
           // With search shown, the middle column becomes a nested frameset: the work frame on top
           // and a 30-pixel search row below it.
           html.append("<frameset id='main_pane' rows='*,30px' frameborder='2' framespacing='2' border='2'>");
        }
        html.append("<frame name='work' id='work' src='" + workFrameSrc + "'" +
                                " marginHeight='0' marginWidth='0' frameborder='" + border + "' />");

        if (!hideSearchFrame) {
           html.append("<frame name='search' id='search' src='" + searchFrameSrc + "'" +
                                   " marginHeight='0' marginWidth='0' frameborder='0'/>");
           html.append("</frameset>");
        }
        // The preview frame fills the third column of the lower frameset in both layouts.
        html.append("<frame name='preview' id='preview' src='' marginHeight='0' marginWidth='0' frameborder='1' />");
        html.append("</frameset>");
        html.append("</frameset>");
    }

    /**
     * Example: URL "/orchid", window id "123", frame id 7 and name "nav" give
     * "/orchid?owid=123&ofid=7&ofn=nav". If the window has no state for the name, frameState is
     * null and this throws a NullPointerException.
     */
    private String getFrameSrc(String orchidPageUrl, WindowStateImpl windowState, String frameName) {
        FrameStateImpl frameState = windowState.getFrameState(frameName);

        return orchidPageUrl + "?" +
        Globals.ORCHID_WINDOW_ID + "=" +
        windowState.getWindowId() + "&" +
        Globals.ORCHID_FRAME_ID + "=" +
        frameState.getFrameId() + "&" +
        Globals.ORCHID_FRAME_NAME + "=" +
        frameName;

    }
}
