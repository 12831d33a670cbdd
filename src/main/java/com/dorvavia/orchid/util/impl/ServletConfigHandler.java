package com.dorvavia.orchid.util.impl;

import com.dorvavia.orchid.session.impl.FrameSetDefinition;
import com.dorvavia.orchid.session.impl.FullWindowDefinition;
import com.dorvavia.orchid.session.impl.WindowLayoutDefinition;

import javax.servlet.ServletConfig;

/**
 * Reads application configuration from the servlet config
 * file, usually "web.xml". Parameters from web.xml with
 * &lt;servlet&gt; elements set the scope for that servlet
 * only.
 */
public class ServletConfigHandler {
    /** The final definition of which windows to use. */
    private WindowLayoutDefinition windowLayoutDefinition;

    public ServletConfigHandler(ServletConfig servletConfig) {
        // does not support custom window layout definitions per servlet

        String configFile = servletConfig.getInitParameter ("configFile");
        if ("cm.xml".equals (configFile)) {
            windowLayoutDefinition = new FrameSetDefinition();
        }
        else if ("content.xml".equals (configFile)) {
            windowLayoutDefinition = new FullWindowDefinition ("p.ShortcutsWorkFrame");
        }
        else if ("toolbar.xml".equals (configFile)) {
            windowLayoutDefinition = new FullWindowDefinition ("p.PreviewToolbarFrame");
        }
        else {
            throw new RuntimeException (
                "Could not read config, configFile parameter should be one of 'cm.xml', 'content.xml' or 'toolbar.xml'.");
        }
    }

    public WindowLayoutDefinition getWindowLayoutDefinition() {
        return windowLayoutDefinition;
    }
}
