/*
 * Shows the logged-in user's friendly name inside a span with class loggedInUser. The name is
 * built once in initSelf from the login name, first name and surname and is escaped at render
 * time. If the user or their data cannot be read, the fixed text "Unknown User" is shown instead.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.util.impl.CMUserUtil;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.user.server.User;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OLoggedInUserPolicyWidget extends OFieldPolicyWidget implements
        Viewer, Editor {
    private static final Logger LOG = LogUtil.getLog();
    private String _userName;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        // Any exception here, including one caused by a null user or null user data, is logged and
        // replaced by fixed text instead of failing initialization.
        try {
            User user = DorvaviaApplication.getUser(oc);
            UserData userData = DorvaviaApplication.getUserData(oc);
            _userName = CMUserUtil.getFriendlyName(user.getLoginName(), userData
                    .getFirstname(), userData.getSurname());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not get user info.", e);
            _userName = "Unknown User";
        }
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        Device device = oc.getDevice();
        // Escaping makes characters such as < or & in a name print as text instead of being read
        // as markup.
        device.println("<span class='loggedInUser'>" + escapeHtml(_userName) + "</span>");
    }

    /**
     * Escapes the five HTML-significant characters, e.g. O'Neil & Co becomes O&#39;Neil &amp; Co.
     * A null input is returned as null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The input length is only the starting capacity; each escaped character lengthens the
        // output, so the builder grows as needed.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The single quote is written as the numeric reference &#39;.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
