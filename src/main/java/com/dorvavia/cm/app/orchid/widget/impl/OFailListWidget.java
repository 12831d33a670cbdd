/*
 * Renders a copy all button, a deferred startup script and an empty result div whose id is the
 * widget's compound id, and exposes itself as the JavaScript widget "JSFailList". The script text
 * is set in postInit, after initSelf has created the script widget, by asking JSWidgetUtil to
 * generate startup code for this widget. The copy button is linked to this widget as its field.
 * The widget passes no startup parameters.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

public class OFailListWidget extends OWidgetBase implements JSWidget {

    private static final long serialVersionUID = 1L;

    private JSButton _copyButton;
    private OJavaScript _initJSWidget;

    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        _initJSWidget = new OJavaScript();
        // Deferred, so the startup script runs later than scripts that are not deferred.
        _initJSWidget.setIsDeferred(true);
        addAndInitChild(oc, _initJSWidget);

        _copyButton = JSWidgetUtil.createCopyButton(oc, LocaleUtil.format("cm.action.CopyAll", oc.getMessageBundle()));
        _copyButton.setFieldWidget(this);
        addAndInitChild(oc, _copyButton);
    }

    /**
     * The null check skips this step if initSelf has not created the script widget.
     */
    public void postInit(OrchidContext oc) throws OrchidException {
        if (_initJSWidget != null) {
            _initJSWidget.setScript(getInitScript());
        }
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        _copyButton.render(oc);
        _initJSWidget.render(oc);
        Device device = oc.getDevice();
        device.println("<div id=\"" + getCompoundId() + "\" class=\"result\"></div>");
    }

    @Override
    public String getFriendlyName() throws OrchidException {
        return null;
    }

    @Override
    public String[] getInitParams() throws OrchidException {
        return new String[]{ };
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
    public String getJSWidgetClassName() throws OrchidException {
        return "JSFailList";
    }
}
