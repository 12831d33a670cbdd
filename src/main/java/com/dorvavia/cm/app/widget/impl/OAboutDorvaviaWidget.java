package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.common.ProductVersion;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.IOException;

/**
 * Implements both Editor and Viewer, so the same output appears in edit and view mode.
 */
public class OAboutDorvaviaWidget extends OAbstractPolicyWidget implements Editor, Viewer {
    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        Device device = oc.getDevice();
        
        // The element IDs are fixed here. The version string sits inside dorvaviaVersionString,
        // after the localized label and a space.
        device.print("<span id='dorvaviaVersion'><span id='dorvaviaVersionString'>");
        device.printLocalized("cm.label.DorvaviaVersion");
        device.print(" " + ProductVersion.CODE_STRING);
        device.println("</span></span>");
    }
}
