/*
 * Emits a script that registers keyboard shortcuts with a controller on the top window, using the
 * action definitions loaded once in initSelf.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.util.KeyboardShortcutsDefinition;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.IOException;
import java.util.Map;

public class OKeyboardShortcutsDefinitionWidget extends OFieldPolicyWidget 
    implements Viewer, Editor 
{

    /**
     * Keyed by action name; in the script each value becomes the property name and the action name
     * its value.
     */
    private Map<String, String> actions;
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        actions = new KeyboardShortcutsDefinition(oc).getActionDefinitions();
    }
    
    @Override
    public void localRender(OrchidContext oc) throws IOException,
        OrchidException 
    {
        // Nothing is emitted when no definitions were loaded.
        if (actions == null)
            return;
        
        Device device = oc.getDevice();
        device.println("<script type='text/javascript'>");
        device.println("window.top.KeyboardShortcutsController.registerKeyBindings({");        
        // Empty before the first entry and a comma after it, so actions a and b print as 'va': 'a'
        // then , 'vb': 'b', with no trailing comma.
        String sep = "";
        for (String actionName : actions.keySet()) {
            device.println(sep + "'" + actions.get(actionName) + "': '" + actionName + "'");
            sep = ", ";            
        }        
        device.println("});");        
        device.println("</script>");
    }

}
