/*
 * Wraps an OTextInput and pairs it with a client-side widget, JSNumberInput, that receives the
 * input's id, an alert message and a flag for allowing decimals. initSelf creates the text input,
 * a function holder and a deferred script. On each render, preRender fills that script through
 * JSWidgetUtil.genInitScript, which draws on getJSWidgetClassName and getInitParams, and
 * localRender writes the input followed by the script. Server-side code reads the number through
 * getInt or getDouble, which return a default when the text does not parse.
 */
package com.dorvavia.gui.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OJavaScriptFunction;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * An input that will do validation to only allow numbers and decimal points (if
 * specified)
 *
 */
@PublicApi
public class ONumberInput extends OWidgetBase implements JSWidget {
    private OJavaScriptFunction validateScript;
    private OTextInput textInput;
    private String alertMessage;
    protected OJavaScript initScript;

    private boolean allowDecimal = false;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        textInput = new OTextInput();
        addAndInitChild(oc, textInput);

        validateScript = new OJavaScriptFunction();
        addAndInitChild(oc, validateScript);

        initScript = new OJavaScript();
        initScript.setIsDeferred(true);
        addAndInitChild(oc, initScript);

    }

    /**
     * Returns the underlying {@link OTextInput}.
     */
    public OTextInput getTextInput() {
        return textInput;
    }

    public void setAllowDecimal(boolean allow) {
        allowDecimal = allow;
    }

    public boolean getAllowDecmial() {
        return allowDecimal;
    }

    public void setValue(int value) {
        textInput.setText("" + value);
    }

    /**
     * Uses Java's own number-to-text form, so 3.0 becomes "3.0" and 1e7 becomes "1.0E7".
     */
    public void setValue(double value) {
        textInput.setText("" + value);
    }

    public void setAlertMessage(String alertMessage) {
        this.alertMessage = alertMessage;
    }

    public String getAlertMessage() {
        return alertMessage;
    }

    public String getValue() {
        return textInput.getText();
    }

    /**
     * Parsing is strict: the text "12.5" or " 7" makes getInt(0) return 0, while getDouble(0)
     * returns 12.5 for "12.5".
     */
    public int getInt(int defaultValue) {
        try {
            return Integer.parseInt(getValue());
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public double getDouble(int defaultValue) {
        try {
            return Double.parseDouble(getValue());
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    @Override
    public void preRender(OrchidContext oc) throws OrchidException {
        // The script text is rebuilt on every render, so a changed alert message or decimal flag
        // takes effect on the next output.
        if (initScript != null) {
            initScript.setScript(getInitScript());
        }
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        textInput.render(oc);
        initScript.render(oc);
    }

    @Override
    public String getFriendlyName() throws OrchidException {
        return null;
    }

    @Override
    public String[] getInitParams() throws OrchidException {
        // The id and the message are quoted through toJSString, while the flag is appended bare
        // and becomes the JS literal true or false.
        return new String[] {
                JSWidgetUtil.toJSString(textInput.getCompoundId()),
                JSWidgetUtil.toJSString(getAlertMessage()),
                ""+ getAllowDecmial() };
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
        return "JSNumberInput";
    }
}
