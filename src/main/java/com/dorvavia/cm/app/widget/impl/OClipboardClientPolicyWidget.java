/*
 * Defines a clipboard policy widget with nothing visible of its own: it hides its label and gives
 * the JavaScript layer null for the class name, friendly name, dependencies and init parameters.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.widget.OHiddenPolicyWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;

/**
 * A hidden JS widget for the clipboard. It renders no label and passes no
 * init parameters.
 */
public class OClipboardClientPolicyWidget extends OHiddenPolicyWidget implements JSWidget {
    
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        
        // Set after the parent's init, so the label stays off whatever that init assigns.
        showLabel = false;
    }
    
    @Override
    public String getJSWidgetClassName() throws OrchidException {
        return null;
    }

    @Override
    public String getFriendlyName() throws OrchidException {
        return null;
    }

    @Override
    public String[] getJSScriptDependencies() {
        return null;
    }

    @Override
    public String getInitScript() throws OrchidException {
        // Built from this widget's own getters, so the script receives the nulls returned here.
        return JSWidgetUtil.genInitScript(this);
    }

    @Override
    public String[] getInitParams() throws OrchidException {
        return null;
    }
}
