/*
 * Provides the clipboard field widget backed by the client-side JSClipboardWidget script. Init
 * reads the policy's showClipIcon parameter, default false, and only when it is true builds a
 * child image with an empty-clipboard icon, a localized tooltip and a stored tooltip prefix.
 * getInitParams passes the image's compound id and that prefix to the script, and localRender
 * draws just the icon.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

public class OClipboardPolicyWidget extends OFieldPolicyWidget implements JSWidget, Viewer, Editor {
    OImage _clipIcon;
    boolean _showClipIcon;
    String _tooltipPrefix;
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        // Everything later, including getInitParams and localRender, branches on this flag.
        _showClipIcon = PolicyUtil.getParameterAsBoolean("showClipIcon", false, getPolicy());
        
        if (_showClipIcon) {
            _clipIcon = new OImage();
            _clipIcon.setSrc("images/icons/clipboard_empty.png");

            // Kept for the script; it stays null when the icon is off.
            _tooltipPrefix = LocaleUtil.format("cm.label.ClipboardContents", oc.getMessageBundle());
            String tooltip = LocaleUtil.format("cm.label.ClipboardEmpty", oc.getMessageBundle());
            _clipIcon.setAltText(tooltip);
            _clipIcon.setTitle(tooltip);
            
            addAndInitChild(oc, _clipIcon);
        }
    }
    
    @Override
    public String getJSWidgetClassName() throws OrchidException {
        return "JSClipboardWidget";
    }

    @Override
    public String getFriendlyName() throws OrchidException {
        return "__jsClipboard__";
    }

    @Override
    public String[] getInitParams() throws OrchidException {
        // Positional params: always null first, then the icon id, or null without the icon, then
        // the prefix.
        return new String[] {
            null, 
            (_showClipIcon ? JSWidgetUtil.toJSString(_clipIcon.getCompoundId()) : null),
            JSWidgetUtil.toJSString(_tooltipPrefix)
        };
    }

    @Override
    public String getInitScript() throws OrchidException {
        return JSWidgetUtil.genInitScript(this);
    }

    @Override
    public String[] getJSScriptDependencies() {
        return null;
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        if (_showClipIcon) {
            _clipIcon.render(oc);
        }
    }
}
