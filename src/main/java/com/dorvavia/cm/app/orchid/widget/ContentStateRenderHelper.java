/*
 * Works out, once at construction, whether a content is offline, pending or both, then turns that
 * state into CSS class names or HTML icons. Later calls read only the cached flags, so they show
 * the state as it was when the helper was built.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.filter.state.OnlineState;
import com.dorvavia.cm.client.filter.state.PendingState;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

/**
 * Helper class for rendering content state icons.
 */
@PublicApi
public class ContentStateRenderHelper {

    private final PendingState pendingState = new PendingState();
    private final OnlineState onlineState = new OnlineState();
    private final boolean _hasState;
    private final boolean _isPending;
    private final boolean _isOffline;


    public ContentStateRenderHelper(Content content) {
        this._isPending = pendingState.isPending(content);
        this._isOffline = !onlineState.isOnline(content);
        // Offline is the negation of online, so hasState is set when either flag is set.
        this._hasState = _isOffline || _isPending;
    }

    /**
     * Gets a string with CSS class names for the offline and pending states,
     * for marking state in content lists etc.
     *
     * @return a string with CSS class names.
     */
    public String getStateCssClassNames() {
        // Each name gets a leading space so the result can be appended to an existing class
        // attribute. Both states give " offline pending"; neither gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (_isOffline) {
            sb.append(" offline");
        }
        if (_isPending) {
            sb.append(" pending");
        }
        return sb.toString();
    }

    /**
     * Renders state icons in the provided device/context.
     *
     * @param oc the orchid context
     * @throws IOException if rendering fails
     */
    public void renderIcons(OrchidContext oc) throws IOException {
        Device device = oc.getDevice();
        StringBuilder stateClasses = new StringBuilder();
        // The wrapping span is printed only when an icon follows, so content with no state writes
        // nothing.
        if (_hasState) {
            device.print("<span class=\"stateIcons\">");
        }
        if (_isOffline) {
            stateClasses.append("offline");
            if (_isPending) {
                stateClasses.append(" ");
            }

            // Alt and title text are localized and inserted as they stand; the offline icon is
            // always printed before the pending one.
            String offlineStateString = LocaleUtil.format("cm.OfflineState.Description", oc.getMessageBundle());

            device
                    .print("<img class=\"iconOffline\" src=\"images/icons/state-offline.png\" alt=\""
                            + offlineStateString + "\"  title=\"" + offlineStateString + "\" />");
        }
        if (_isPending) {
            stateClasses.append("pending");

            String pendingStateString = LocaleUtil.format("cm.PendingState.Description", oc.getMessageBundle());

            device
                    .print("<img class=\"iconPending\" src=\"images/icons/state-pending.png\" alt=\""
                            + pendingStateString + "\"  title=\"" + pendingStateString + "\" />");
        }
        if (_hasState) {
            device.println("</span>");
        }

    }

}
