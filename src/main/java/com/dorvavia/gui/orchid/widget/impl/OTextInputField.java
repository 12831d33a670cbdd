/*
 * Combines a label and a text input into one widget, rendered together inside a single div.
 * initSelf must run before rendering: it adds the input first, points the label at the input's
 * element id, then adds the label. Text getters and setters pass through to the two children. An
 * optional stylesheet class goes on the wrapping div, and getJSElementId returns a script
 * expression that finds that div.
 */
package com.dorvavia.gui.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;

public class OTextInputField extends OWidgetBase {
    private OLabel label;
    private OTextInput text;
    private String stylesheetClass = null;

    public OTextInputField() {
        label = new OLabel();
        text = new OTextInput();
    }

    public void initSelf(OrchidContext oc)
	throws OrchidException
    {
        addAndInitChild(oc, text);
        // This runs after the input has been added and initialized, so the label targets the
        // input's element id as it stands after initialization.
        label.setTargetId(text.getJSElementId());
        addAndInitChild(oc, label);

    }

    public String getLabelText() {
        return label.getText();
    }

    public void setLabelText(String text) {
        label.setText(text);
    }

    public String getText() {
        return text.getText();
    }

    public void setText(String s) {
        text.setText(s);
    }

    public OTextInput getTextInput() {
        return text;
    }

    public OLabel getLabel() {
        return label;
    }

    public void setStylesheetClass(String value) {
        stylesheetClass = value;
    }

    public String getStylesheetClass() {
        return stylesheetClass;
    }
    
    public void localRender(OrchidContext oc)
	throws IOException, OrchidException 
    {
        Device device = oc.getDevice();

        device.print("<div id='" + getCompoundId() + "'");
        // With no class set, the class attribute is left out entirely rather than written empty.
        if (stylesheetClass != null) {
            device.print(" class='" + stylesheetClass + "'");
        }
        device.print(">");
        // The label is written before the input inside the div, whatever order the children were
        // added in.
        label.render(oc);
        text.render(oc);
        device.print("</div>");
    }

    public String getJSElementId()
            throws OrchidException
        {
            // This returns JavaScript source text, not a bare id; for example, compound id "f1"
            // yields document.getElementById("f1").
            return "document.getElementById(\"" + getCompoundId() + "\")";
        }
    
}
