/*
 * Supplies a page-header script that sets up the client frame and registers a generic JSWidget for
 * this server widget; it renders no markup of its own. getInitScript builds that script from
 * getJSWidgetClassName, the compound id and getFriendlyName, so those values flow straight into
 * the emitted JavaScript.
 */
package com.dorvavia.orchid.js.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OWidgetBase;

/**
 * Dummy widget whose JS initialisation code is added to the generated
 * page header.
 */
public class OFrameSetJSInitWidget extends OWidgetBase implements JSWidget {
    public String getJSWidgetClassName() throws OrchidException {
        return "JSWidget";
    }

    public String getFriendlyName() throws OrchidException {
        return null;
    }

    public String[] getJSScriptDependencies() {
        return null;
    }
    
    
    public String getInitScript() throws OrchidException {

        // The frame name falls back to 'frameset' when the window has none and is then written
        // back to window.name, so later loads of the window reuse it.
        return "CursorControl.getInstance();\n"
                + "JSClipFactory.create();\n" + 
                "frameName = 'frameset';\n" +
                "if (window.name) frameName = window.name;\n" +
                "Jasmine.createFrame(frameName);\n" +                     
                "window.name = frameName;\n" + 
                "Jasmine.addAndInitWidget(new " + getJSWidgetClassName() + "(), "
                + "frameName, "
                + JSWidgetUtil.toJSString(getCompoundId())
                + ", " + JSWidgetUtil.toJSString(getFriendlyName())
                + ", " + "null, null, []);\n" 
                + "/* Jasmine widget initialized for server widget: " 
                + getClass().getName() + " */\n";
    }

    public String[] getInitParams() throws OrchidException {
        return null;
    }
}
