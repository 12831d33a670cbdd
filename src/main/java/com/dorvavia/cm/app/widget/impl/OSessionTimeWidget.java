/*
 * Renders, as an Ajax top widget, the timeout time stored in the session attribute
 * p.sessionTimeoutTime, plus a counter of how many times this widget instance has rendered.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.user.server.servlet.UserHttpServletRequest;

import java.io.IOException;

public class OSessionTimeWidget extends OAbstractPolicyWidget implements Viewer,
        Editor {

    /**
     * Post-incremented on each render, so the first render shows Count: 0 and the second Count: 1.
     */
    int _count = 0;
    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        // Needs the request to be a UserHttpServletRequest, and the attribute to hold a Long.
        Long timeoutTime = (Long) ((UserHttpServletRequest) oc.getDevice().getRequest()).getSession().getAttribute("p.sessionTimeoutTime");

        Device device = oc.getDevice();

        device.print(String.format("<div id=\"%s\" class=\"sessionTime\">", getCompoundId()));
        device.print(String.format("Timeout in <span>%d</span>", timeoutTime));
        device.print("</div>");
        device.print(String.format("<div class=\"count\">Count: <span>%d</span></div>", _count++));
    }

    @Override
    public boolean isAjaxTopWidget() {
        return true;
    }
}
