/*
 * Shows a single-valued policy's text read-only through a text output widget, with client-side
 * script hooks and an optional copy button but never a paste button. initSelf creates the output
 * and applies the htmlEncode and style parameters; initValueFromPolicy then copies the stored
 * value in. getValue returns the text being shown, not anything the user typed.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

/**
 * Widget for policies derived from SingleValuePolicy, using the
 * OTextOutput widget for displaying in forms. Cannot be used for editing.
 */
@PublicApi
public class OTextOutputPolicyWidget extends OSingleValuePolicyWidget
        implements Viewer, Editor, JSWidget, JSClipboardClient {
    @SuppressWarnings({"UnusedDeclaration"})
    protected static final String CLASS = OTextOutputPolicyWidget.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    protected static final String PARAMETER_STYLE = "style";

    protected OTextOutput textOutputWidget;

    public void initSelf(OrchidContext oc)
            throws OrchidException {
        textOutputWidget = new OTextOutput();
        addChild(textOutputWidget);

        // HTML encoding is on unless the policy sets htmlEncode to false.
        textOutputWidget.setHtmlEncode(
                PolicyUtil.getParameterAsBoolean(
                        "htmlEncode", true, getPolicy()));
        textOutputWidget.setStyle(
                PolicyUtil.getParameter(PARAMETER_STYLE, null, getPolicy()));
    }

    public void initValueFromPolicy()
            throws CMException {
        SingleValued policy = getSingleValued();
        // With no single-valued policy the output keeps whatever text it already had; a null
        // stored value is passed on as null.
        if (policy != null) {
	    String s = policy.getValue();
	    textOutputWidget.setText(s);
        }
    }

    public String getValue() {
        return textOutputWidget.getText();
    }

    public void releaseSelf() {
        // The parent is released before the output reference is cleared.
        super.releaseSelf();
        textOutputWidget = null;
    }

    public OWidget getChildWidget() {
        return textOutputWidget;
    }

    // JSWidget, JSClipboardClient

    public final String getJSWidgetClassName() {
        return "JSTextOutputWidget";
    }

    public final String getFriendlyName() {
        return getName();
    }

    public final String[] getJSScriptDependencies() {
        return null;
    }

    public String getInitScript()
            throws OrchidException {
        return JSWidgetUtil.genInitScript(this);
    }

    public String[] getInitParams()
            throws OrchidException {
        // Wrapped in single quotes so the script gets the compound id as a string literal.
        return new String[] { "'"+textOutputWidget.getCompoundId() + "'" };
    }

    public boolean hasJSCopy() {
        return PolicyUtil.getParameterAsBoolean("showCopyButton", false, getPolicy());
    }

    public String getCopyButtonTooltip() {
        // A message key for the copy button's tooltip.
        return "cm.label.CopyText";
    }

    public boolean hasJSPaste() {
        // Always false, since the output cannot take edited text.
        return false;
    }

    public String getPasteButtonTooltip() {
        return null;
    }

}
