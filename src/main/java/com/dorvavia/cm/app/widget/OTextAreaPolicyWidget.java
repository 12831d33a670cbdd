/*
 * Edits a single-valued policy's text through a multi-line text area that also joins the
 * client-side script and clipboard framework. initSelf creates the text area and localises the
 * default value and title; initValueFromPolicy must follow it, since it fills the area with the
 * stored value, or the default when none is stored, and applies the size, access key, tab index
 * and style parameters. getValue reads back whatever the text area currently holds.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OTextArea;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.util.logging.Logger;

/**
 * Widget for policies derived from SingleValuePolicy, using the
 * OTextArea widget for editing in forms.
 */
@PublicApi
public class OTextAreaPolicyWidget extends OSingleValuePolicyWidget
    implements JSWidget, JSClipboardClient, Viewer, Editor {
    @SuppressWarnings({"UnusedDeclaration"})
    protected static final String CLASS = OTextAreaPolicyWidget.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Used when the policy sets no "rows" or "cols" parameter, giving a 10-row by 50-column area.
     */
    protected static final int DEFAULT_ROWS = 10;
    protected static final int DEFAULT_COLS = 50;

    protected static final String PARAMETER_ROWS = "rows";
    protected static final String PARAMETER_COLS = "cols";
    protected static final String ACCESS_KEY = "accessKey";
    protected static final String TAB_INDEX = "tabIndex";
    protected static final String PARAMETER_STYLE = "style";
    protected static final String PARAMETER_TITLE = "title";

    protected OTextArea textAreaWidget;

    protected String defaultValue;

    public void initSelf(OrchidContext oc)
        throws OrchidException {
        textAreaWidget = new OTextArea();
        addChild(textAreaWidget);

        // Localised here with the request's message bundle and kept for initValueFromPolicy to
        // fall back on.
        defaultValue = LocaleUtil.format(getDefaultValue(), oc.getMessageBundle());

        // An absent title parameter yields null, which is still passed through LocaleUtil.format.
        textAreaWidget.setTitle(LocaleUtil.format(PolicyUtil.getParameter(PARAMETER_TITLE, null, getPolicy()), oc.getMessageBundle()));
    }

    public void initValueFromPolicy()
        throws CMException {
        String value = getSingleValued().getValue();
        // Only null falls back to the default; an empty stored string is kept as it is.
        if (value == null) {
            value = defaultValue;
        }
        textAreaWidget.setText(value);
        textAreaWidget.setColumns(PolicyUtil.getParameterAsInt(
                PARAMETER_COLS, DEFAULT_COLS, getPolicy()));
        textAreaWidget.setRows(PolicyUtil.getParameterAsInt(
                PARAMETER_ROWS, DEFAULT_ROWS, getPolicy()));
        // When no accessKey parameter is set, the NUL character is passed as the access key.
        textAreaWidget.setAccessKey(PolicyUtil.getParameterAsChar(ACCESS_KEY, '\0', getPolicy()));
        textAreaWidget.setTabIndex(PolicyUtil.getParameterAsInt(
                TAB_INDEX, 0, getPolicy()));
        textAreaWidget.setStyle(PolicyUtil.getParameter(PARAMETER_STYLE, null, getPolicy()));
    }

    public String getValue() {
        return textAreaWidget.getText();
    }

    public void releaseSelf() {
        // The parent's release runs first, while the text area is still referenced.
        super.releaseSelf();
        textAreaWidget = null;
    }

    public OWidget getChildWidget() {
        return textAreaWidget;
    }

    // JSWidget, JSClipboardClient

    @Override
    public String getJSWidgetClassName()
        throws OrchidException {
        return "JSTextAreaWidget";
    }

    @Override
    public String getFriendlyName()
        throws OrchidException {
        return getName();
    }

    @Override
    public final String[] getJSScriptDependencies() {
        return null;
    }

    @Override
    public String getInitScript()
        throws OrchidException {
        return JSWidgetUtil.genInitScript(this);
    }

    @Override
    public String[] getInitParams()
        throws OrchidException {
        // The single init parameter is the compound id wrapped in single quotes, so the generated
        // script receives it as a string literal; an id abc becomes 'abc'.
        return new String[] { "'"+textAreaWidget.getCompoundId() + "'" };
    }

    public boolean hasJSCopy()
        throws OrchidException {
        // Copy and paste buttons stay off unless the policy sets showCopyButton or showPasteButton
        // to true.
        return PolicyUtil.getParameterAsBoolean("showCopyButton", false, getPolicy());
    }

    public String getCopyButtonTooltip() {
        // Returns a message key rather than display text.
        return "cm.label.CopyTextSelection";
    }

    public boolean hasJSPaste()
        throws OrchidException {
        return PolicyUtil.getParameterAsBoolean("showPasteButton", false, getPolicy());
    }

    public String getPasteButtonTooltip() {
        return null;
    }
}
