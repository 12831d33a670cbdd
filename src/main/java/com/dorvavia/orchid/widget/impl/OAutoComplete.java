/*
 * Wraps a client-side autocomplete widget. The constructor fixes the target element id and the
 * script class name, and setParameters may replace the default parameter string before initSelf
 * runs. initSelf creates a JSWidgetBase helper over this widget and then checks its inputs.
 * localRender hands script setup and output to that helper. The JSWidget and HasCssDependencies
 * methods supply the class name, the two constructor arguments, the script files and the
 * stylesheet to that machinery.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.cm.app.widget.impl.JSWidgetBase;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.HasCssDependencies;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;

public class OAutoComplete extends OWidgetBase implements JSWidget, HasCssDependencies
{
    private final String _targetId;

    private final String _jsWidgetName;

    /**
     * Defaults to an empty object literal, so the widget passes validation without any
     * setParameters call; setting null makes initSelf throw.
     */
    private String _parameters = "{}";

    /**
     * Assigned only in initSelf and used by localRender, so rendering before initSelf throws a
     * NullPointerException.
     */
    private JSWidgetBase _jsWidget;

    public OAutoComplete(String targetId, String jsWidgetName)
    {
        _targetId = targetId;
        _jsWidgetName = jsWidgetName;
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        super.initSelf(oc);

        _jsWidget = new JSWidgetBase(this);
        _jsWidget.initTryInitJSWidget(oc);

        // These checks run after the helper has already been created and initialised.
        if (_targetId == null) {
            throw new IllegalArgumentException("Target id must be set");
        }
        if (_parameters == null) {
            throw new IllegalArgumentException("Parameters must be set");
        }
    }

    public void setParameters(String parameters) {
        _parameters = parameters;
    }

    public String getFriendlyName() throws OrchidException
    {
        return null;
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        _jsWidget.renderTrySetJSWidgetInitScript();
        _jsWidget.renderTryRenderJSWidget(oc);
    }

    public String[] getInitParams() throws OrchidException
    {
        // Both values are converted with JSWidgetUtil.toJSString, target id first. For example,
        // target "search" with the default parameters yields the converted forms of "search" and
        // "{}".
        return new String[]{ JSWidgetUtil.toJSString(_targetId),
                             JSWidgetUtil.toJSString(_parameters)};
    }

    public String getInitScript() throws OrchidException
    {
        return JSWidgetUtil.genInitScript(this);
    }

    public String[] getJSScriptDependencies()
    {
        return new String[] { "script/dorvavia-core.js",
                              "script/dorvavia-ui.js",
                              "script/dorvavia-search.js"};
    }

    public String getJSWidgetClassName() throws OrchidException
    {
        return _jsWidgetName;
    }

    public String[] getCssDependencies()
    {
        return new String[] { "stylesheets/jquery-ui-1.8.4.custom.css"};
    }

}
