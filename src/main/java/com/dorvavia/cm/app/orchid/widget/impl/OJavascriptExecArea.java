/*
 * Renders a single button in a div. When clicked in the browser, it prompts for a JavaScript
 * expression and evaluates it. initSelf creates the button, so it must run before localRender.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;

public class OJavascriptExecArea extends OWidgetBase {

    private OButton button;

    public OJavascriptExecArea() {
    }

    public void initSelf(OrchidContext oc) throws OrchidException {

        button = new OButton();
        button.setLabel("Execute custom javascript");
        addAndInitChild(oc, button);

        // A cancelled or empty prompt yields a falsy value, so nothing is evaluated.
        button.setOnClick("var text = prompt(\"Enter javascript expression\", \"\"); if (text) eval(text);");
    }

    public void localRender(OrchidContext orchidContext) throws IOException, OrchidException {
        Device device = orchidContext.getDevice();

        device.println("<div>");
        button.render(orchidContext);
        device.println("</div>");
    }
}
