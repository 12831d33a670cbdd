/*
 * Edits a single-valued policy's text through a one-line text input that also joins the
 * client-side script and clipboard framework. initSelf creates and initialises the input and
 * localises the default value and title; initValueFromPolicy then loads the stored value, or the
 * default when none is stored, and applies the size, maximum length, access key, tab index and
 * style parameters. getValue returns the input's current text.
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
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.util.logging.Logger;

/**
 * Widget for policies derived from SingleValuePolicy, using the
 * OTextInput widget for editing in forms.
 */
@PublicApi
public class OTextInputPolicyWidget extends OSingleValuePolicyWidget
        implements JSWidget, JSClipboardClient, Viewer, Editor {
    @SuppressWarnings({"UnusedDeclaration"})
    protected static final String CLASS = OTextInputPolicyWidget.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Used when the policy sets no "size" or "maxlength" parameter: a 50-wide field accepting up
     * to 100 characters.
     */
    protected static final int DEFAULT_SIZE = 50;
    protected static final int DEFAULT_MAX_LENGTH = 100;

    protected static final String PARAMETER_SIZE = "size";
    protected static final String PARAMETER_MAX_LENGTH = "maxlength";
    protected static final String PARAMETER_STYLE = "style";
    protected static final String PARAMETER_TITLE = "title";
    protected static final String ACCESS_KEY = "accessKey";
    protected static final String TAB_INDEX = "tabIndex";

    protected OTextInput textInputWidget;

    protected String defaultValue;

    public void initSelf(OrchidContext oc)
            throws OrchidException {
        textInputWidget = new OTextInput();
        // Unlike a plain addChild, the input is initialised as it is added, before its title is
        // set below.
        addAndInitChild(oc, textInputWidget);

        // Localised once with the request's message bundle and kept for initValueFromPolicy.
        defaultValue = LocaleUtil.format(getDefaultValue(), oc.getMessageBundle());

        textInputWidget.setTitle(LocaleUtil.format(PolicyUtil.getParameter(PARAMETER_TITLE, null, getPolicy()), oc.getMessageBundle()));
    }

    public void initValueFromPolicy()
            throws CMException {
        String value = getSingleValued().getValue();
        // Only a null stored value is replaced; an empty string stays empty.
        if (value == null) {
            value = defaultValue;
        }
        textInputWidget.setText(value);
        textInputWidget.setSize(PolicyUtil.getParameterAsInt(
                PARAMETER_SIZE, DEFAULT_SIZE, getPolicy()));
        textInputWidget.setMaxLength(PolicyUtil.getParameterAsInt(
                PARAMETER_MAX_LENGTH, DEFAULT_MAX_LENGTH, getPolicy()));
        // Without an accessKey parameter, the NUL character is passed as the key; the tab index
        // below defaults to 0.
        textInputWidget.setAccessKey(PolicyUtil.getParameterAsChar(ACCESS_KEY, '\0', getPolicy()));
        textInputWidget.setTabIndex(PolicyUtil.getParameterAsInt(
                TAB_INDEX, 0, getPolicy()));
        textInputWidget.setStyle(PolicyUtil.getParameter(PARAMETER_STYLE, null, getPolicy()));
    }

    public String getValue() {
        return textInputWidget.getText();
    }

    public void releaseSelf() {
        // Releases the parent's state before dropping the input reference.
        super.releaseSelf();
        textInputWidget = null;
    }

    public OWidget getChildWidget() {
        return textInputWidget;
    }

    // JSWidget, JSClipboardClient

    public final String getJSWidgetClassName() {
        return "JSTextInputWidget";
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
        // The compound id is quoted so the init script receives it as a string literal, for
        // example 'abc' for the id abc.
        return new String[] { "'"+textInputWidget.getCompoundId() + "'" };
    }

    public boolean hasJSCopy() {
        // Both clipboard buttons are off unless the policy parameter names them as true.
        return PolicyUtil.getParameterAsBoolean("showCopyButton", false, getPolicy());
    }

    public String getCopyButtonTooltip() {
        // A message key, resolved by the clipboard framework, not literal text.
        return "cm.label.CopyTextSelection";
    }

    public boolean hasJSPaste() {
        return PolicyUtil.getParameterAsBoolean("showPasteButton", false, getPolicy());
    }

    public String getPasteButtonTooltip() {
        return null;
    }
}
