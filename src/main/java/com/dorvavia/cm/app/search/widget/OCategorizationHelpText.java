/*
 * Renders a fixed help string followed by a line break, and renders nothing when the string is
 * null.
 */
package com.dorvavia.cm.app.search.widget;

import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.IOException;

public class OCategorizationHelpText extends OFieldPolicyWidget {

    /**
     * Set once in the constructor; may be null.
     */
    private final String value;

    public OCategorizationHelpText(String value) {
        this.value = value;
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        Device device = oc.getDevice();
        
        if (value != null) {
            device.println(value);
            device.println("<br/>");
        }
    }

}
