/*
 * Collects keyboard actions mapped to JavaScript function expressions. It writes one script that
 * registers each pair with window.top.KeyboardShortcutsController and unregisters them all when
 * the window unloads. It declares keyboardShortcuts.js as its script dependency.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OKeyboardShortcuts extends OWidgetBase implements HasJSDependencies {
    
    /**
     * Keyed by action, so registering an action again replaces its earlier function; HashMap gives
     * no fixed order for the written registrations.
     */
    private Map<String, String> jsFunctions = new HashMap<String, String>();

    /**
     * The function text is inserted unquoted as a JavaScript expression, while the action is
     * wrapped in single quotes.
     */
    public void registerListenerFunction(String keyboardAction, String jsFunction) {
        jsFunctions.put(keyboardAction, jsFunction);
    }

    @Override
    public void localRender(OrchidContext orchidContext) throws IOException {        
        // With nothing registered, no script element is written at all.
        if (jsFunctions.size() == 0) {
            return;
        }
        
        Device device = orchidContext.getDevice();        
        device.println("<script type='text/javascript' >");
        
        for (Map.Entry<String, String> entry : jsFunctions.entrySet()) {
            device.println("window.top.KeyboardShortcutsController.registerAction('" + entry.getKey() + "', window, " + entry.getValue() + ");");
        }
        
        device.println("jQuery(window).unload(function() {");
        
        for (Map.Entry<String, String> entry : jsFunctions.entrySet()) {        
            device.println("window.top.KeyboardShortcutsController.unregisterAction('" + entry.getKey() + "');");        
        }
        
        device.println("});");        
        device.println("</script>");
    }
    
    /**
     * Clears all the hotkeys functions linked to a specific instance.
     */    
    public void clear() {
        jsFunctions.clear();        
    }

    public String[] getJSScriptDependencies() {
        return new String[] {"script/keyboardShortcuts.js"};
    }

}
