/*
 * Wraps a single child widget whose class is named by the policy parameter "childClass", creating
 * it by reflection in initSelf and rendering all children inside a div.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OComplexPolicyWidget;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;
import java.util.logging.Level;

public class OWidgetWrapperPolicyWidget extends OComplexPolicyWidget implements
        Editor, Viewer {

    private OWidget child = null;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {

        this.child = createChild(oc);

        // With no child created, the widget still renders an empty div.
        if (this.child != null) {
            this.addAndInitChild(oc, this.child);
        }
    }

    private OWidget createChild(OrchidContext oc) {

        try {
            String childClass = getChildClass();

            // Needs a public no-argument constructor; any exception from loading, instantiating or
            // casting the class is logged and yields null.
            return (OWidget)Class.forName(childClass).newInstance();

        } catch (Exception e) {

            logger.logp(Level.WARNING, CLASS, "createChild",
                    "Could not create child widget for extension", e);

            return null;
        }
    }

    private String getChildClass() {
        return PolicyUtil.getParameter("childClass", this.getPolicy());
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {

        Device device = oc.getDevice();

        device.println("<div>");

        renderChildren(oc);

        device.println("</div>");
    }


}
